/*
 * Shows a dialog that previews one page of a library version and lets the user share it, either to
 * any app or as a group share. show() packs the version id and page index into a Parcelable
 * argument, and onCreate reads it back and builds a view model keyed by those two values.
 * onViewCreated finds the views and then observes the view model's state. applyState either
 * reports an error and closes the dialog, or updates the content and preview. Both share handlers
 * read the share text from the view model's page info.
 */
package de.welralia.lookup.ui.fragment.pageshare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import de.welralia.lookup.App;
import de.welralia.lookup.R;

import java.util.Objects;

import unnamed.ErrorMessageHelper;
import unnamed.ExportHelper;
import unnamed.ImageDecoder;
import unnamed.IntentStarter;

/**
 * Dialog for sharing one page. The version id and page index travel as a Parcelable in the
 * arguments, so they are still there when the dialog is recreated.
 */
public class PageShareDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Set in onCreate and read by the share button handler, which needs the version id to look up
	 * the library item's title.
	 */
	private PageShareArgs pageArgs;
	private PageShareViewModel viewModel;
	private ImageView previewImage;
	/**
	 * Assigned in onViewCreated before the state observer is registered, so applyState and
	 * setPreview always find them set.
	 */
	private View contentGroup, shareButton, groupShareButton;
	/**
	 * Read at click time, so it reflects whatever page info the view model holds when the button
	 * is pressed.
	 */
	private String getShareText() {

		return viewModel.getPageInfo().shareText;

	}

	private void applyState(@NonNull PageShareViewModel.PageShareState state) {

		// On error the preview and visibility are left as they are: the error is logged, shown
		// with a close action, and the dialog closes.
		if (state.error != null) {

			state.error.printStackTrace();
			ErrorMessageHelper.showExceptionMessage(requireActivity(), state.error, -1)
				.setAction(R.string.action_close, R.drawable.ic_close, null).create().show();
			dismiss();

		} else {

			setContentVisible(state.contentVisible);
			setPreview(state.previewUrl);

		}

	}

	public static void show(long versionId, int pageIndex, FragmentManager manager) {

		final PageShareArgs args = new PageShareArgs(versionId, pageIndex);
		final Bundle arguments = new Bundle();
		arguments.putParcelable("ARG_PAGE_DATA", args);
		final PageShareDialog dialog = new PageShareDialog();
		dialog.setArguments(arguments);
		dialog.show(manager, "PageShareDialog");

	}

	private void setContentVisible(boolean visible) {

		contentGroup.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	/**
	 * A null path clears the image and hides both share buttons, so sharing is offered only while
	 * a preview exists.
	 */
	private void setPreview(@Nullable String previewPath) {

		int visibility;
		if (previewPath != null) {

			// The bitmap is decoded from the path again on every state update that carries a
			// preview.
			final Bitmap bitmap = ImageDecoder.from(previewPath).toBitmap();
			previewImage.setImageBitmap(bitmap);
			visibility = View.VISIBLE;

		} else {

			this.previewImage.setImageDrawable(null);
			visibility = View.GONE;

		}
		shareButton.setVisibility(visibility);
		groupShareButton.setVisibility(visibility);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dark_Dialog);
		final Bundle arguments = requireArguments();
		// requireNonNull turns a missing argument into an immediate exception here instead of a
		// later failure in the factory.
		final PageShareArgs args = arguments.getParcelable("ARG_PAGE_DATA");
		pageArgs = Objects.requireNonNull(args);
		final PageShareViewModelFactory viewModelFactory = new PageShareViewModelFactory(
				args.getVersionId(), args.pageIndex);
		// Scoped to this fragment, so the same view model and its state are returned after
		// recreation and the factory is used only when none exists yet.
		final ViewModelProvider viewModelProvider = new ViewModelProvider(this, viewModelFactory);
		viewModel = viewModelProvider.get(PageShareViewModel.class);

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
				   @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.dialog_page_share, container, false);

	}

	@Override
	public void onStart() {

		super.onStart();

		// The state must already hold a value when the dialog starts. A reload is requested only
		// when that state reports loaded.
		if (Objects.requireNonNull(viewModel.getState().getValue()).isLoaded()) {

			viewModel.reload();

		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		previewImage = view.findViewById(R.id.previewImage);
		contentGroup = view.findViewById(R.id.contentGroup);
		final View closeButton = view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this);
		shareButton = view.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		groupShareButton = view.findViewById(R.id.shareGroupButton);
		groupShareButton.setOnClickListener(this);
		// Bound to the view lifecycle, so updates stop once the views are destroyed and never
		// touch stale view references.
		viewModel.getState().observe(getViewLifecycleOwner(), this::applyState);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.closeButton:
				dismiss();
				break;
			case R.id.shareButton:
				// The intro text combines the library item's title for this version id with the view
				// model's share text.
				final String pageTitle = App.getInstance().getLibraryItem(
						pageArgs.getVersionId()).getTitle();
				final String localized = getString(R.string.template_share_page_intro,
						pageTitle, getShareText());
				IntentStarter.shareText(requireActivity(), localized, R.string.part_share_everywhere);
				break;
			case R.id.shareGroupButton:
				final String subject = getString(R.string.part_share_as_group);
				final String chooserTitle = getShareText();
				// The fixed label, the share text and the localized group string are passed in
				// that order.
				ExportHelper.shareText(requireContext(), "shared group", chooserTitle, subject);
				break;

		}

	}

	/**
	 * pageIndex has no getter and is read directly by the enclosing class in onCreate.
	 */
	private static final class PageShareArgs implements Parcelable {

		private final long versionId;
		private final int pageIndex;
		PageShareArgs(long versionId, int pageIndex) {

			this.versionId = versionId;
			this.pageIndex = pageIndex;

		}

		public long getVersionId() {

			return versionId;

		}

		@Override
		public int describeContents() {

			return 0;

		}

		/**
		 * Same order as writeToParcel: versionId, then pageIndex.
		 */
		PageShareArgs(Parcel in) {

			versionId = in.readLong();
			pageIndex = in.readInt();

		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// The write order must match the read order in the Parcel constructor, or the two
			// values are swapped or misread.
			dest.writeLong(versionId);
			dest.writeInt(pageIndex);

		}

		/**
		 * Bundle.getParcelable uses this creator to rebuild the arguments after the dialog is
		 * recreated.
		 */
		public static final Creator<PageShareArgs> CREATOR = new Creator<PageShareArgs>() {@Override
			public PageShareArgs createFromParcel(Parcel in) {

				return new PageShareArgs(in);

			}

			@Override
			public PageShareArgs[] newArray(int size) {

				return new PageShareArgs[size];

			}
		};

	}

}
