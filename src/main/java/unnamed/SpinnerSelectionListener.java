package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.softproduct.mylbw.model.Annotation.AnnotationColor;
import com.softproduct.mylbw.model.Annotation.AnnotationType;

/**
 * Applies the style picked in the annotation style spinner. Positions follow
 * AnnotationActionCallback.buildSpinnerItems: 1 to 4 mark in yellow, green, red and blue, 5
 * underlines, 6 crosses out; 0 (no style) does nothing.
 */
public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    private final AnnotationPanelController host;
    private final AnnotationEntry annotation;
    private final AnnotationActionCallback callback;

    public SpinnerSelectionListener(AnnotationPanelController host, AnnotationEntry annotation,
                                    AnnotationActionCallback callback) {
        this.host = host;
        this.annotation = annotation;
        this.callback = callback;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        AnnotationType type;
        // Color stays null for underline and cross-out, which carry no color.
        AnnotationColor color = null;
        // Positions must stay in step with buildSpinnerItems. Reordering the items changes which
        // style a position applies.
        switch (position) {
            case 1:
                type = AnnotationType.Mark;
                color = AnnotationColor.Yellow;
                break;
            case 2:
                type = AnnotationType.Mark;
                color = AnnotationColor.Green;
                break;
            case 3:
                type = AnnotationType.Mark;
                color = AnnotationColor.Red;
                break;
            case 4:
                type = AnnotationType.Mark;
                color = AnnotationColor.Blue;
                break;
            case 5:
                type = AnnotationType.Underline;
                break;
            case 6:
                type = AnnotationType.Crossed;
                break;
            default:
                // Position 0 or any unknown position leaves the annotation and the action mode
                // untouched.
                return;
        }
        // A new selection that repeats a stored annotation is refused, as "apply" does.
        if (annotation == host.getNewAnnotation() && host.isDuplicate(annotation, true)) {
            return;
        }
        // Only the annotation being created is checked for duplicates; an existing one is restyled
        // directly.
        host.updateAnnotationStyle(annotation, type, color);
        // Runs only after a style was applied.
        callback.invalidateActionMode();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
