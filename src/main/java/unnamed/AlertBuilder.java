package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's dialogs over {@link AlertDialog.Builder}: title and message as usual, an
 * optional check box, and buttons that are views with an icon and a text. A button runs its
 * listener with the clicked view, then dismisses the dialog. Buttons appear in the order they are
 * set; the set* methods only name the role the caller has in mind.
 */
public class AlertBuilder {

    private final AlertDialog.Builder builder;
    private final List<ButtonSpec> buttons = new ArrayList<>();
    private CharSequence checkBoxText;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public AlertBuilder(Context context) {
        this(context, 0);
    }

    /**
     * @param themeResId dialog theme; 0 takes the context's default dialog theme
     */
    public AlertBuilder(Context context, int themeResId) {
        builder = new AlertDialog.Builder(context, themeResId);
    }

    /**
     * The wrapped builder itself; create() replaces any view set through it whenever a check box
     * or a button has been set.
     */
    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public AlertBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public AlertBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public AlertBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    public AlertBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertBuilder setCheckBoxText(int textId) {
        // The text is looked up at once in the builder's context, not when the dialog is created.
        checkBoxText = builder.getContext().getText(textId);
        return this;
    }

    public AlertBuilder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedListener = listener;
        return this;
    }

    public AlertBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
        return this;
    }

    public AlertBuilder addButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(builder.getContext().getText(textId), iconId, 0, listener);
    }

    public AlertBuilder setPositiveButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setNegativeButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setNeutralButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setSecondaryButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setCloseButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setCancelButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setConfirmButton(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    public AlertBuilder setAction(int textId, int iconId, View.OnClickListener listener) {
        return addButton(textId, iconId, listener);
    }

    /**
     * @param backgroundId drawable behind the button that marks it as the main action
     */
    public AlertBuilder setHighlightedPositiveButton(int textId, int iconId, int backgroundId, View.OnClickListener listener) {
        return addButton(builder.getContext().getText(textId), iconId, backgroundId, listener);
    }

    public AlertBuilder setPositiveButtonWithExtra(int textId, int iconId, int backgroundId, View.OnClickListener listener) {
        return addButton(builder.getContext().getText(textId), iconId, backgroundId, listener);
    }

    public AlertBuilder setActionButton(CharSequence text, int iconId, int backgroundId, View.OnClickListener listener) {
        return addButton(text, iconId, backgroundId, listener);
    }

    private AlertBuilder addButton(CharSequence text, int iconId, int backgroundId, View.OnClickListener listener) {
        buttons.add(new ButtonSpec(text, iconId, backgroundId, listener));
        return this;
    }

    public AlertDialog create() {
        Context context = builder.getContext();
        List<TextView> buttonViews = new ArrayList<>();
        // The custom view is built only when there is a check box or at least one button;
        // otherwise the dialog shows just the builder's own title and message.
        if (checkBoxText != null || !buttons.isEmpty()) {
            int pad = dp(context, 16);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            // Top and bottom padding is half the side padding: at density 2, 16 dp gives 32 px at
            // the sides and 16 px above and below.
            content.setPadding(pad, pad / 2, pad, pad / 2);

            if (checkBoxText != null) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(checkBoxText);
                checkBox.setOnCheckedChangeListener(checkedListener);
                content.addView(checkBox);
            }

            FlexboxLayout bar = new FlexboxLayout(context);
            // Buttons that do not fit on one line wrap onto the next, and each line is aligned to
            // the end side.
            bar.setFlexWrap(FlexWrap.WRAP);
            bar.setJustifyContent(JustifyContent.FLEX_END);
            for (ButtonSpec spec : buttons) {
                TextView button = spec.createView(context);
                bar.addView(button);
                // buttonViews is filled in the same order as buttons, so index i in create() pairs
                // a view with its spec.
                buttonViews.add(button);
            }
            content.addView(bar);
            builder.setView(content);
        }

        // The dialog is created before the click handlers are bound, because each handler has to
        // dismiss this very dialog.
        final AlertDialog dialog = builder.create();
        for (int i = 0; i < buttonViews.size(); i++) {
            final View.OnClickListener listener = buttons.get(i).listener;
            buttonViews.get(i).setOnClickListener(v -> {
                // A button without a listener only dismisses the dialog.
                if (listener != null)
                    listener.onClick(v);
                // The dialog is dismissed after the listener has run, so the listener still sees
                // the dialog showing.
                dialog.dismiss();
            });
        }
        return dialog;
    }

    private static int dp(Context context, int value) {
        // Rounds to whole pixels: 8 dp at density 1.5 gives 12 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static final class ButtonSpec {
        final CharSequence text;
        final int iconId;
        final int backgroundId;
        final View.OnClickListener listener;

        ButtonSpec(CharSequence text, int iconId, int backgroundId, View.OnClickListener listener) {
            this.text = text;
            this.iconId = iconId;
            this.backgroundId = backgroundId;
            this.listener = listener;
        }

        TextView createView(Context context) {
            TextView view = new TextView(context);
            int pad = dp(context, 8);
            view.setPadding(pad, pad, pad, pad);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setCompoundDrawablePadding(pad);
            // The icon goes on the start side, which is the left in left-to-right layouts and the
            // right in right-to-left ones; iconId 0 shows no icon.
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
            view.setText(text);
            view.setClickable(true);
            view.setFocusable(true);
            // Without a highlight background, the theme's selectableItemBackground gives touch
            // feedback; if the theme does not define it, the button has no background.
            if (backgroundId != 0) {
                view.setBackgroundResource(backgroundId);
            } else {
                TypedValue value = new TypedValue();
                if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true))
                    view.setBackgroundResource(value.resourceId);
            }
            return view;
        }
    }
}
