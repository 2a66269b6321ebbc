package unnamed;

import android.content.res.Resources;

import com.softproduct.mylbw.model.Annotation;

import de.welralia.lookup.R;

/**
 * The icon and the colour that stand for an annotation's style (marker colour, underline, crossed
 * out) in the panel header and the annotations list.
 */
public class AnnotationIconMapper {

    private final Resources resources;

    public AnnotationIconMapper(Resources resources) {
        this.resources = resources;
    }

    /** A drawable resource. */
    public int getIconResource(AnnotationEntry entry) {
        Annotation annotation = entry.getAnnotation();
        Annotation.AnnotationType type = annotation != null ? annotation.getType() : null;
        // The style is checked before the colour, so underline, crossed-out and bookmark icons
        // ignore the marker colour.
        if (type == Annotation.AnnotationType.Underline) {
            return R.drawable.annotation_color_underline;
        }
        if (type == Annotation.AnnotationType.Crossed) {
            return R.drawable.annotation_color_crossed;
        }
        if (type == Annotation.AnnotationType.AnnotTypeBookmark) {
            return R.drawable.ic_checkbox_marked;
        }
        Annotation.AnnotationColor color = annotation != null ? annotation.getColor() : null;
        if (color == null) {
            // A missing annotation or colour, and any colour not listed below, falls back to
            // yellow.
            return R.drawable.annotation_color_yellow;
        }
        switch (color) {
            case Green:
                return R.drawable.annotation_color_green;
            case Red:
                return R.drawable.annotation_color_red;
            case Blue:
                return R.drawable.annotation_color_blue;
            default:
                return R.drawable.annotation_color_yellow;
        }
    }

    /** A colour value (ARGB). */
    public int getColor(AnnotationEntry entry) {
        Annotation annotation = entry.getAnnotation();
        Annotation.AnnotationType type = annotation != null ? annotation.getType() : null;
        Annotation.AnnotationColor color = annotation != null ? annotation.getColor() : null;
        int colorRes;
        // Unlike the icon, a bookmark gets the colour of its marker here.
        if (type == Annotation.AnnotationType.Underline || type == Annotation.AnnotationType.Crossed) {
            colorRes = R.color.primary;
        } else if (color == null) {
            colorRes = R.color.drawing_yellow;
        } else {
            switch (color) {
                case Green:
                    colorRes = R.color.drawing_green;
                    break;
                case Red:
                    colorRes = R.color.drawing_red;
                    break;
                case Blue:
                    colorRes = R.color.drawing_blue;
                    break;
                default:
                    colorRes = R.color.drawing_yellow;
                    break;
            }
        }
        // With a null theme, the colour resource is read without resolving theme attributes.
        return resources.getColor(colorRes, null);
    }
}
