/*
 * Runs the drawing toolbar shown as a custom action mode view: it inflates the toolbar, tracks the
 * active tool and the selected annotation, and opens color lists or seek bars to edit stroke,
 * fill, text, spacing and transparency values. Every change goes out through DrawingCallback, so
 * the host must call setCallback before the action mode starts, because onCreateActionMode asks it
 * for the default tool. Clicks on the five tool buttons go to toolClickListener, and the remaining
 * buttons go to onClick, which picks a popup and its listener. updateUi re-derives button states
 * and option panels from currentTool and currentItem after each change.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import de.welralia.lookup.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnnotationLayer.Tool;

public class DrawingActionMode implements ActionMode.Callback, View.OnClickListener {

  /**
   * A palette entry holding a color resource id and a label resource id; the color listeners
   * resolve colorRes with ContextCompat.getColor when an entry is picked.
   */
  public static class ColorItem {
    public int colorRes;

    public int labelRes;

    ColorItem(int colorRes, int labelRes) {
      this.colorRes  = colorRes;
      this.labelRes = labelRes;
    }
  }

  /**
   * Host-side receiver for toolbar events; listeners pass currentTool, which may be null, along
   * with each new value.
   */
  public interface DrawingCallback {
    void onActionModeDestroyed();

    void onToolChanged(Tool previous, Tool selected);

    Tool getDefaultTool();

    void onFontSizeChanged(Tool tool, int value);

    void onFillColorChanged(Tool tool, int color);

    int getItemCount();

    boolean hasItems();

    void onStrokeColorChanged(Tool tool, int color);

    void onStrokeWidthChanged(Tool tool, int value);

    void onTextColorChanged(Tool tool, int color);

    void onItemRemoved(AnnotationRank item);

    void onSpacingChanged(Tool tool, int value);

    void onAlphaChanged(Tool tool, int value);

    void onTextBackgroundChanged(Tool tool, int color);
  }

  /**
   * Dismiss hook for seek bar popups: it clears the anchor's highlight and detaches the listener,
   * so the discarded bar can no longer push values into the callback.
   */
  private static void deselectSeekBar(View view, SeekBar bar) {
    view.setSelected(false);
    bar.setOnSeekBarChangeListener(null);
  }

  private static void deselectView(View view) {
    view.setSelected(false);
  }

  private Activity activity;

  private HorizontalScrollView toolbarScroll;

  private RadioGroup toolGroup;

    private RadioButton drawing1Button;

    private RadioButton drawing2Button;

    private RadioButton textButton;

  private ViewGroup drawingOptions;

  private View strokeButton;

  private View strokeWidthButton;

  private View fontSizeButton;

  private ViewGroup textOptions;

  private View fillColorButton;

  private View textColorButton;

  private View textBackgroundButton;

  private View lineSpacingButton;

  private View textAlphaButton;

  private ViewGroup toolsContainer;

  private View multiselectButton;

  private View eraserButton;

  private View undoButton;

  private View redoButton;

  private View clearButton;

  /**
   * The color list popup, which is replaced on each showColorPopup call; the four color listeners
   * dismiss whichever one is current.
   */
  private ListPopupWindow popupWindow;

  /**
   * The full palette built in onCreateActionMode, with the transparent entry at index 0;
   * showColorPopup depends on that position.
   */
  private List<ColorItem> colorItems;

  private ColorAdapter colorAdapter;

  /**
   * Null when no tool is active, either after the active tool's button is pressed again or after
   * onDestroyActionMode.
   */
  private Tool currentTool;

  /**
   * The annotation being edited, set from outside through setSelectedItem; while it is non-null,
   * the popups read their starting values from it instead of DefaultsProvider.
   */
  private AnnotationRank currentItem;

  private DrawingCallback callback;

  /**
   * Maps the pressed button id to a tool. Pressing the button of the tool that is already active
   * toggles it off and reports (tool, null); otherwise the callback gets (previous, new). The
   * exception fires only for an unmapped id, and bindListeners attaches this listener to the five
   * tool buttons alone.
   */
  private View.OnClickListener toolClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      int id = view.getId();
      Tool tool = null;
      if (id != R.id.drawing_eraser_button) {
        if (id != R.id.drawing_multiselect_button) {
          switch (id) {
            case R.id.drawing_tool_pen_1:
              tool = Tool.DRAWING_1;
              break;
            case R.id.drawing_tool_pen_2:
              tool = Tool.DRAWING_2;
              break;
            case R.id.drawing_tool_text:
              tool = Tool.TEXT;
              break;
            default:
              break;
          }
        } else {
          tool = Tool.MULTISELECT;
        }
      } else {
        tool = Tool.ERASER;
      }
      if (tool == null) {
        throw new IllegalStateException("Pressed tool must be selected.");
      }
      if (tool == currentTool) {
        currentTool = null;
        callback.onToolChanged(tool, null);
      } else {
        if (callback != null) {
          callback.onToolChanged(currentTool, tool);
        }
        currentTool = tool;
      }
      updateUi();
    }
  };

  /**
   * All four color listeners follow the same sequence: resolve the picked resource to an ARGB int,
   * report it for currentTool, mark it selected in the shared adapter and close the popup.
   */
  private AdapterView.OnItemClickListener strokeColorListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ColorItem item = (ColorItem) colorAdapter.getItem(position);
      int color = ContextCompat.getColor(activity, item.colorRes);
      if (callback != null) {
        callback.onStrokeColorChanged(currentTool, color);
      }
      colorAdapter.setSelectedColor(color);
      colorAdapter.notifyDataSetChanged();
      popupWindow.dismiss();
    }
  };

  private AdapterView.OnItemClickListener fillColorListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ColorItem item = (ColorItem) colorAdapter.getItem(position);
      int color = ContextCompat.getColor(activity, item.colorRes);
      if (callback != null) {
        callback.onFillColorChanged(currentTool, color);
      }
      colorAdapter.setSelectedColor(color);
      colorAdapter.notifyDataSetChanged();
      popupWindow.dismiss();
    }
  };

  private AdapterView.OnItemClickListener textColorListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ColorItem item = (ColorItem) colorAdapter.getItem(position);
      int color = ContextCompat.getColor(activity, item.colorRes);
      if (callback != null) {
        callback.onTextColorChanged(currentTool, color);
      }
      colorAdapter.setSelectedColor(color);
      colorAdapter.notifyDataSetChanged();
      popupWindow.dismiss();
    }
  };

  private AdapterView.OnItemClickListener textBackgroundListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ColorItem item = (ColorItem) colorAdapter.getItem(position);
      int color = ContextCompat.getColor(activity, item.colorRes);
      if (callback != null) {
        callback.onTextBackgroundChanged(currentTool, color);
      }
      colorAdapter.setSelectedColor(color);
      colorAdapter.notifyDataSetChanged();
      popupWindow.dismiss();
    }
  };

  /**
   * The bar runs from 0 to 14 (see onClick), and this adds 1, so widths of 1 to 15 are reported;
   * progress 4 becomes width 5.
   */
  private SeekBar.OnSeekBarChangeListener strokeWidthListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      callback.onStrokeWidthChanged(currentTool, progress + 1);
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
    }
  };

  /**
   * The bar runs from 0 to 90, and this adds 10, so font sizes of 10 to 100 are reported; progress
   * 14 becomes 24.
   */
  private SeekBar.OnSeekBarChangeListener fontSizeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      callback.onFontSizeChanged(currentTool, progress + 10);
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
    }
  };

  /**
   * Same shift as stroke width: progress 0 to 14 maps to spacing 1 to 15.
   */
  private SeekBar.OnSeekBarChangeListener spacingListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      callback.onSpacingChanged(currentTool, progress + 1);
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
    }
  };

  /**
   * Progress 0 to 40 plus 8 gives alpha values 8 to 48.
   */
  private SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      callback.onAlphaChanged(currentTool, progress + 8);
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    // When the drag ends, the bar snaps back to the alpha the selected text item now reports, so
    // the bar shows the value the item actually holds.
    public void onStopTrackingTouch(SeekBar bar) {
      if (currentItem != null && currentItem instanceof TextAnnotation) {
        bar.setProgress(((TextAnnotation) currentItem).getAlpha() - 8);
      }
    }
  };

  public DrawingActionMode(Activity activity) {
    this.activity = activity;
  }

  /**
   * Caches the toolbar's child views. It must run before bindListeners and updateUi, which use
   * these fields. Undo and redo start disabled here, and nothing else in this class enables them.
   */
  private void bindViews(View root) {
    toolbarScroll = root.findViewById(R.id.drawing_toolbar_scroll);
    toolGroup = root.findViewById(R.id.drawing_tool_group);
    drawing1Button = root.findViewById(R.id.drawing_tool_pen_1);
    drawing2Button = root.findViewById(R.id.drawing_tool_pen_2);
    textButton = root.findViewById(R.id.drawing_tool_text);
    drawingOptions = root.findViewById(R.id.drawing_options);
    strokeButton = root.findViewById(R.id.drawing_stroke_color_button);
    strokeWidthButton = root.findViewById(R.id.drawing_stroke_width_button);
    fontSizeButton = root.findViewById(R.id.drawing_font_size_button);
    textOptions = root.findViewById(R.id.drawing_text_options);
    fillColorButton = root.findViewById(R.id.drawing_fill_color_button);
    textColorButton = root.findViewById(R.id.drawing_text_color_button);
    textBackgroundButton = root.findViewById(R.id.drawing_text_background_button);
    lineSpacingButton = root.findViewById(R.id.drawing_line_spacing_button);
    textAlphaButton = root.findViewById(R.id.drawing_transparency_button);
    toolsContainer = root.findViewById(R.id.drawing_tools_container);
    multiselectButton= root.findViewById(R.id.drawing_multiselect_button);
    eraserButton = root.findViewById(R.id.drawing_eraser_button);
    undoButton = root.findViewById(R.id.drawing_undo_button);
    redoButton = root.findViewById(R.id.drawing_redo_button);
    clearButton = root.findViewById(R.id.drawing_clear_button);
    undoButton.setEnabled(false);
    redoButton.setEnabled(false);
  }

  private void bindListeners() {
    drawing1Button.setOnClickListener(toolClickListener);
    drawing2Button.setOnClickListener(toolClickListener);
    textButton.setOnClickListener(toolClickListener);
    strokeButton.setOnClickListener(this);
    strokeWidthButton.setOnClickListener(this);
    fontSizeButton.setOnClickListener(this);
    fillColorButton.setOnClickListener(this);
    textColorButton.setOnClickListener(this);
    textBackgroundButton.setOnClickListener(this);
    lineSpacingButton.setOnClickListener(this);
    textAlphaButton.setOnClickListener(this);
    multiselectButton.setOnClickListener(toolClickListener);
    eraserButton.setOnClickListener(toolClickListener);
    undoButton.setOnClickListener(this);
    redoButton.setOnClickListener(this);
    clearButton.setOnClickListener(this);
  }

  /**
   * Runs on delete confirmation: the callback removes currentItem, which may be null, and the
   * selection is dropped only when a callback exists. The UI is refreshed in either case.
   */
  private void clearSelection(View view) {
    if (callback != null) {
      callback.onItemRemoved(currentItem);
      currentItem = null;
    }
    updateUi();
  }

  /**
   * Without an alpha channel, the starting color is forced opaque and the list skips palette index
   * 0. For example, 0x00336699 becomes 0xFF336699, so the opaque palette entry can still match it.
   */
  private void showColorPopup(int selectedColor, View anchor, AdapterView.OnItemClickListener listener, boolean withAlphaChannel) {
    popupWindow = new ListPopupWindow(activity);
    popupWindow.setAnchorView(anchor);
    int width = activity.getResources().getDimensionPixelSize(R.dimen.drawing_color_popup_width);
    popupWindow.setWidth(width);
    selectedColor = !withAlphaChannel ? 0xFF000000 | selectedColor : selectedColor;
    colorAdapter.setSelectedColor(selectedColor);
    List<ColorItem> items = withAlphaChannel ? colorItems : colorItems.subList(1, colorItems.size());
    colorAdapter.setItems(items);
    popupWindow.setAdapter(colorAdapter);
    popupWindow.setModal(true);
    popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
    // Centers the popup on the toolbar's height and offsets it by the background's top padding.
    // For example, a toolbar of 56 px, an anchor of 40 px and 4 px padding give (56-40)/2-4 = 4
    // px.
    Rect padding = new Rect();
    popupWindow.getBackground().getPadding(padding);
    int deltaY = (toolbarScroll.getHeight() - anchor.getHeight()) / 2 - padding.top;
    popupWindow.setVerticalOffset(deltaY);
    popupWindow.show();
    // The list view exists only after show(), so the item listener must be attached after that
    // call.
    popupWindow.getListView().setOnItemClickListener(listener);
    popupWindow.setOnDismissListener(() -> deselectView(anchor));
    anchor.setSelected(true);
  }

  /**
   * progress must already be shifted into the bar's 0..seekMax range; the matching listener adds
   * the offset back when it reports a value.
   */
  private void showSeekBarPopup(int seekMax, int progress, View anchor, SeekBar.OnSeekBarChangeListener listener) {
    PopupWindow popupWindow = new PopupWindow(activity);
    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setBackgroundDrawable(null);
    popupWindow.setElevation(0.0f);
    View content = View.inflate(activity, R.layout.popup_seek_bar, null);
    popupWindow.setFocusable(true);
    popupWindow.setContentView(content);
    SeekBar seekBar = content.findViewById(R.id.popup_seek_bar);
    seekBar.setMax(seekMax);
    seekBar.setProgress(progress);
    seekBar.setOnSeekBarChangeListener(listener);
    popupWindow.setOnDismissListener(() -> deselectSeekBar(anchor, seekBar));
    anchor.setSelected(true);
    int deltaY = (toolbarScroll.getHeight() - anchor.getHeight()) / 2;
    popupWindow.showAsDropDown(anchor, 0, deltaY);
  }

  public AnnotationRank getSelectedItem() {
    return currentItem;
  }

  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return false;
  }

  /**
   * The clear button opens a confirmation dialog. Color buttons open the palette, and size,
   * spacing and transparency buttons open a seek bar. Each popup starts from the selected item's
   * value, or from DefaultsProvider when nothing is selected.
   */
  public void onClick(View v) {
    int selectedColor;
    View anchor;
    AdapterView.OnItemClickListener listener;
    SeekBar.OnSeekBarChangeListener seekListener;
    int seekMax;
    int progress;
    switch (v.getId()) {
      case R.id.drawing_clear_button:
        // clear
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(R.string.dialog_title_warning);
        // The "clear all" wording is used only when nothing is selected and the callback reports
        // no items; every other case gets the "clear selected" wording.
        int messageRes = currentItem == null && !callback.hasItems() ? R.string.drawing_clear_all_message : R.string.drawing_clear_selected_message;
        builder.setMessage(messageRes);
        builder.setConfirmButton(R.string.delete_confirm, R.drawable.ic_dialog_ok,
                view -> clearSelection(view));
        builder.setCancelButton(R.string.text_button_cancel, R.drawable.ic_dialog_cancel, null);
        builder.create().show();
        break;
      case R.id.drawing_stroke_color_button:
        // stroke color
        selectedColor = currentItem != null ? ((PathAnnotation) currentItem).getStrokeColor()
                : DefaultsProvider.getInstance().getStrokeColor();
        anchor = strokeButton;
        listener = strokeColorListener;
        // Stroke colors are picked without alpha, so the transparent entry is not offered.
        showColorPopup(selectedColor, anchor, listener, false);
        break;
      case R.id.drawing_font_size_button:
        // font size
        seekMax = 90;
        progress = DefaultsProvider.getInstance().getFontSize();
        if (currentItem != null && (currentItem instanceof PathAnnotation)) {
          progress = ((PathAnnotation) currentItem).getFontSize();
        }
        // The stored value is shifted down to the bar's range; for example, a font size of 10
        // becomes progress 0.
        progress = progress - 10;
        seekListener = fontSizeListener;
        anchor = fontSizeButton;
        showSeekBarPopup(seekMax, progress, anchor, seekListener);
        break;
      case R.id.drawing_stroke_width_button:
        // stroke width
        seekMax = 14;
        progress = DefaultsProvider.getInstance().getStrokeWidth();
        if (currentItem != null && (currentItem instanceof PathAnnotation)) {
          progress = ((PathAnnotation) currentItem).getStrokeWidth();
        }
        progress = progress - 1;
        seekListener = strokeWidthListener;
        anchor = strokeWidthButton;
        showSeekBarPopup(seekMax, progress, anchor, seekListener);
        break;
      case R.id.drawing_text_color_button:
        // text color
        selectedColor = currentItem != null ? ((TextAnnotation) currentItem).getTextColor()
                : DefaultsProvider.getInstance().getTextColor();
        anchor = textColorButton;
        listener = textColorListener;
        // Text and background colors allow alpha, so the transparent entry stays in the list.
        showColorPopup(selectedColor, anchor, listener, true);
        break;
      case R.id.drawing_text_background_button:
        // background
        selectedColor = currentItem != null ? ((TextAnnotation) currentItem).getTextBackground()
                : DefaultsProvider.getInstance().getTextBackground();
        anchor = textBackgroundButton;
        listener = textBackgroundListener;
        showColorPopup(selectedColor, anchor, listener, true);
        break;
      case R.id.drawing_fill_color_button:
        // fill color
        selectedColor = currentItem != null ? ((TextAnnotation) currentItem).getFillColor()
                : DefaultsProvider.getInstance().getFillColor();
        anchor = fillColorButton;
        listener = fillColorListener;
        showColorPopup(selectedColor, anchor, listener, false);
        break;
      case R.id.drawing_transparency_button:
        // transparency
        seekMax = 40;
        progress = DefaultsProvider.getInstance().getTextAlpha();
        if (currentItem != null && (currentItem instanceof TextAnnotation)) {
          progress = ((TextAnnotation) currentItem).getAlpha();
        }
        // For example, an alpha of 8 becomes progress 0; the bar spans 0 to 40.
        progress = progress - 8;
        seekListener = alphaListener;
        anchor = textAlphaButton;
        showSeekBarPopup(seekMax, progress, anchor, seekListener);
        break;
      case R.id.drawing_line_spacing_button:
        // spacing
        seekMax = 14;
        progress = DefaultsProvider.getInstance().getLineSpacing();
        if (currentItem != null && (currentItem instanceof TextAnnotation)) {
          progress = ((TextAnnotation) currentItem).getLineSpacing();
        }
        progress = progress - 1;
        seekListener = spacingListener;
        anchor = lineSpacingButton;
        showSeekBarPopup(seekMax, progress, anchor, seekListener);
        break;
      default:
        break;
    }
  }

  /**
   * The order of steps matters: the palette and adapter must exist before any popup opens, the
   * callback must already be set for getDefaultTool, and the views must be bound before listeners
   * and updateUi use them. Returning true lets the mode start.
   */
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    ToastUtils.show(activity, R.string.drawing_mode_hint);
    LayoutInflater inf = LayoutInflater.from(activity);
    LinearLayout root = new LinearLayout(activity);
    View custom = inf.inflate(R.layout.actionbar_drawing_tools, root, false);
    mode.setCustomView(custom);
    // Nine entries are built in total; popups without alpha show the last eight.
    colorItems = new ArrayList<>(8);
    DrawingActionMode.ColorItem item = new DrawingActionMode.ColorItem(R.color.drawing_transparent, R.string.drawing_color_transparent);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_blue, R.string.drawing_color_blue);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_yellow, R.string.drawing_color_yellow);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_red, R.string.drawing_color_red);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_grey, R.string.drawing_color_grey);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_green, R.string.drawing_color_green);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_black, R.string.drawing_color_black);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_white, R.string.drawing_color_white);
    colorItems.add(item);
    item = new DrawingActionMode.ColorItem(R.color.drawing_orange, R.string.drawing_color_orange);
    colorItems.add(item);
    colorAdapter = new ColorAdapter();
    currentTool = callback.getDefaultTool();
    bindViews(custom);
    bindListeners();
    updateUi();
    return true;
  }

  /**
   * Notifies the host and clears the active tool; the selected item is kept.
   */
  public void onDestroyActionMode(ActionMode mode) {
    if (callback != null) {
      callback.onActionModeDestroyed();
    }
    currentTool = null;
  }

  /**
   * The toolbar is a custom view rather than menu items, so neither the prepare step nor the menu
   * click step handles anything.
   */
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return false;
  }

  /**
   * Restores the host's default tool and redraws; the selected item is left unchanged.
   */
  public void resetTool() {
    currentTool = callback.getDefaultTool();
    updateUi();
  }

  /**
   * Only stores the item; the option panels change on the next updateUi call.
   */
  public void setSelectedItem(AnnotationRank item) {
    currentItem = item;
  }

  public void setCallback(DrawingCallback callback) {
    this.callback = callback;
  }

  /**
   * With no selected item, or a selected item without an annotation, the UI follows currentTool.
   * TEXT, MULTISELECT and ERASER set their own state and return early, the two pens fall through
   * to check their button and show drawing options, and a null tool clears the group. With an
   * annotation selected, the item's type picks the panel. The clear button is enabled when an item
   * is selected or the callback reports more than zero items.
   */
  public void updateUi() {
    if (currentItem == null || currentItem.getAnnotation() == null) {
      RadioButton toolButton = null;
      if (currentTool != null) {

        switch (currentTool) {
          case DRAWING_1:
            toolButton = drawing1Button;
            break;
          case DRAWING_2:
            toolButton = drawing2Button;
            break;
          case TEXT:
            textButton.setChecked(true);
            drawingOptions.setVisibility(View.GONE);
            textOptions.setVisibility(View.VISIBLE);
            multiselectButton.setActivated(false);
            eraserButton.setActivated(false);
            clearButton.setEnabled(currentItem != null || callback.getItemCount() > 0);
            return;
          case MULTISELECT:
            toolGroup.clearCheck();
            drawingOptions.setVisibility(View.GONE);
            textOptions.setVisibility(View.GONE);
            multiselectButton.setActivated(true);
            eraserButton.setActivated(false);
            clearButton.setEnabled(currentItem != null || callback.getItemCount() > 0);
            return;
          case ERASER:
            toolGroup.clearCheck();
            drawingOptions.setVisibility(View.GONE);
            textOptions.setVisibility(View.GONE);
            multiselectButton.setActivated(false);
            eraserButton.setActivated(true);
            clearButton.setEnabled(currentItem != null || callback.getItemCount() > 0);
            return;
          default:
            clearButton.setEnabled(currentItem != null || callback.getItemCount() > 0);
            return;
        }

      }
      if (toolButton != null) {
        toolButton.setChecked(true);
        drawingOptions.setVisibility(View.VISIBLE);
      } else {
        toolGroup.clearCheck();
        drawingOptions.setVisibility(View.GONE);
      }
      textOptions.setVisibility(View.GONE);
      multiselectButton.setActivated(false);
      eraserButton.setActivated(false);
      clearButton.setEnabled(currentItem != null || callback.getItemCount() > 0);
    } else {
      // Types other than PATH and TEXT leave both panel visibilities as they were.
      switch (currentItem.getType()) {
        case PATH:
          drawingOptions.setVisibility(View.VISIBLE);
          textOptions.setVisibility(View.GONE);
          break;
        case TEXT:
          drawingOptions.setVisibility(View.GONE);
          textOptions.setVisibility(View.VISIBLE);
          break;
        default:
          break;
      }
      multiselectButton.setActivated(false);
      eraserButton.setActivated(false);
      clearButton.setEnabled(currentItem != null || callback.getItemCount() > 0);
    }
  }
}
