/*
 * Shows a print-shop offer for one version. Static details (cover, title, publisher, ISBN) are
 * filled once in onViewCreated, while price, progress and the outcome come from observed view
 * model state. show() stores only the version id, which onCreate passes to the view model factory.
 * The download button calls startDownload, and each state change runs bindState. bindState toggles
 * progress, formats the price and disables the button while loading. When the state carries a
 * message or a download URL, it shows that message or opens the URL, and then dismisses the
 * dialog.
 */
package de.welralia.lookup.ui.fragment.printshop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.view.TextView;

import java.text.NumberFormat;

import unnamed.AlertBuilder;
import unnamed.DocumentUtils;
import unnamed.ErrorMessageHelper;
import unnamed.ImageLoader;
import unnamed.LocaleUtil;

public class PrintShopDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Created once in onCreate and reused by every setLabel call to colour the label prefix.
	 */
	private ForegroundColorSpan highlightSpan;
	private PrintShopViewModel viewModel;

	/**
	 * The views arrive as arguments captured by the observer lambda in onViewCreated, so no view
	 * fields are kept.
	 */
	private void bindState(View progressView, TextView priceText,
						   View downloadButton, @NonNull PrintShopViewModel.PrintShopState state) {

		//Show Progress
		progressView.setVisibility(state.loading ? View.VISIBLE : View.INVISIBLE);

		//Set price
		String formattedPrice = null;
		if (state.price != null) {

			// The number is formatted in the app's primary locale with exactly two decimals. For
			// example, currency "EUR" and amount 12.5 give "EUR 12.50" in an English locale and
			// "EUR 12,50" in a German one.
			final NumberFormat format = NumberFormat.getNumberInstance(
					LocaleUtil.getPrimaryLocale(getResources()));
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);
			formattedPrice = state.price.currency + " " + format.format(state.price.amount);

		}
		// When there is no price, formattedPrice stays null and setLabel hides the price line.
		setLabel(priceText, R.string.prompt_print_shop_price, formattedPrice);

		//Download button
		downloadButton.setEnabled(!state.loading);

		//Show message if any
		if (state.message != null) {

			// Showing a message ends this binding: dismiss() follows right after.
			ErrorMessageHelper.showMessage(new AlertBuilder(requireContext(), 0),
					state.message, -1, state.messageArgs)
				.setAction(R.string.action_close, R.drawable.ic_close, null).create().show();
			dismiss();

		}

		//Open it in the browser
		if (state.downloadUrl != null) {

			// The URL is opened only if some activity can handle it. dismiss() runs either way.
			final Intent payIntent = new Intent(Intent.ACTION_VIEW);
			payIntent.setData(Uri.parse(state.downloadUrl));
			if (DocumentUtils.canResolveIntent(requireContext(), payIntent)) {

				startActivity(payIntent);

			}
			dismiss();

		}

	}

	public static void show(long versionId, FragmentManager manager) {

		final Bundle arguments = new Bundle();
		arguments.putLong("ARG_VERSION_ID", versionId);
		final PrintShopDialog dialog = new PrintShopDialog();
		dialog.setArguments(arguments);
		dialog.show(manager, "PrintShopDialog");

	}

	/**
	 * Null or empty content hides the label entirely. Otherwise the text is the localized prompt,
	 * a space and the content, with only the prompt coloured. For example, a prompt "ISBN:" with
	 * content "123" yields "ISBN: 123" with the first five characters highlighted.
	 */
	private void setLabel(TextView label, int labelResId, String content) {

		if (TextUtils.isEmpty(content)) {

			label.setVisibility(View.GONE);

		} else {

			final String localLabel = getString(labelResId);
			final SpannableString spannableString = new SpannableString(
					localLabel + ' ' + content);
			spannableString.setSpan(highlightSpan,
					0, localLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			label.setText(spannableString);
			label.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dark_Button);
		final Bundle arguments = requireArguments();
		// getLong returns 0 when the argument is absent.
		final long versionId = arguments.getLong("ARG_VERSION_ID");
		final PrintShopViewModelFactory viewModelFactory = new PrintShopViewModelFactory(
				versionId, this, null);
		viewModel = new ViewModelProvider(this, viewModelFactory).get(PrintShopViewModel.class);
		// The colour is resolved once here because setLabel runs on every state update.
		highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.primary));

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
				   @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.dialog_print_shop, container, false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		//Find views
		final android.widget.TextView noticeText = view.findViewById(R.id.noticeText);
		final ImageView coverImage = view.findViewById(R.id.printShopCoverImage);
		final TextView titleText = view.findViewById(R.id.printShopTitleText);
		final TextView isbnText = view.findViewById(R.id.printShopIsbnText);
		final TextView publisherText = view.findViewById(R.id.versionText);
		final TextView priceText = view.findViewById(R.id.printShopPriceText);
		final View closeButton = view.findViewById(R.id.printShopCloseButton);
		closeButton.setOnClickListener(this);
		final View downloadButton = view.findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(this);
		final View progressView = view.findViewById(R.id.printShopProgressView);
		//Get details
		final PrintShopViewModel.PrintShopDetails details = viewModel.getDetails();
		// The cover path is made a file URI before it is handed to the image loader.
		final String coverUrl = "file://" + details.coverPath;
		ImageLoader.load(coverUrl, coverImage);
		//Notice
		noticeText.setMovementMethod(LinkMovementMethod.getInstance());
		noticeText.setText(HtmlCompat.fromHtml(getString(R.string.message_print_shop), HtmlCompat.FROM_HTML_MODE_LEGACY));
		//Texts
		setLabel(titleText, R.string.prompt_print_shop_title, details.title);
		setLabel(publisherText, R.string.prompt_print_shop_publisher, details.publisher);
		setLabel(isbnText, R.string.prompt_print_shop_isbn, details.isbn);
		//Observe UI state
		viewModel.getState().observe(getViewLifecycleOwner(),
				state -> bindState(progressView, priceText, downloadButton, state));

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.printShopCloseButton:
				dismiss();
				break;
			case R.id.downloadButton:
				// The result is not returned here; it arrives later through the observed state and
				// is handled in bindState.
				viewModel.startDownload();
				break;

		}

	}

}
