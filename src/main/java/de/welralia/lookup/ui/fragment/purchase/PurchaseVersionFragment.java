/*
 * Dialog that shows the details of one library version above a list of selectable items supplied
 * by the view model. newInstance stores the library item id, and onCreate builds the view model
 * plus a ConcatAdapter. That adapter puts the version-details adapter, driven by itemBinder,
 * before itemListener. onViewCreated wires the RecyclerView and observes the items, status text
 * and progress. Tapping an item calls back into onItemClicked, which asks the view model to open
 * it with the current activity.
 */
package de.welralia.lookup.ui.fragment.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.welralia.lookup.R;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.DocumentItem;
import unnamed.DocumentUtils;
import unnamed.ImageLoader;
import unnamed.ItemAdapter;
import unnamed.ItemListener;

public class PurchaseVersionFragment extends BaseDialogFragment implements View.OnClickListener, ItemListener.Callback {

	public static final String TAG = PurchaseVersionFragment.class.getSimpleName();
	private PurchaseVersionViewModel viewModel;
	private RecyclerView recyclerView;
	private ConcatAdapter adapter;
	private View progressView;
	private TextView statusText;
	/**
	 * Serves both as the list adapter inside the ConcatAdapter and as the receiver of item
	 * updates. It reports taps back through onItemClicked.
	 */
	private final ItemListener itemListener = new ItemListener(this);

	@Override
	public void onItemClicked(String itemId) {

		viewModel.open(requireActivity(), itemId);

	}

	/**
	 * The progress value is unboxed here, so it must never be null.
	 */
	private void setProgressVisible(@NonNull Boolean progressVisible) {

		progressView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);

	}

	private void observeViewModel() {

		// All three observers use the view lifecycle, so they stop when the view is destroyed and
		// are registered again on recreation.
		viewModel.getItem().observe(getViewLifecycleOwner(), itemListener::setItems);
		viewModel.getStatus().observe(getViewLifecycleOwner(), this::showStatus);
		viewModel.getProgress().observe(getViewLifecycleOwner(), this::setProgressVisible);

	}

	private void setupViews(@NonNull View view) {

		final View closeButton = view.findViewById(R.id.purchaseCloseButton);
		// The close button is optional in the layout, so a listener is attached only when it
		// exists.
		if (closeButton != null) closeButton.setOnClickListener(this);
		recyclerView = view.findViewById(R.id.recyclerView);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		final DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(),
				layoutManager.getOrientation());
		recyclerView.addItemDecoration(itemDecoration);
		// The adapter comes from onCreate and so outlives this view; onDestroyView detaches it
		// again.
		recyclerView.setAdapter(adapter);
		progressView = view.findViewById(R.id.progressView);
		statusText = view.findViewById(R.id.statusText);

	}

	public static PurchaseVersionFragment newInstance(long itemId) {

		final Bundle bundle = new Bundle();
		bundle.putLong("EXTRA_LIBRARY_ITEM_ID", itemId);
		final PurchaseVersionFragment dialog = new PurchaseVersionFragment();
		dialog.setArguments(bundle);
		return dialog;

	}

	/**
	 * "offline" shows the localized offline text and null hides the line. Any other code, for
	 * example "503", is inserted into the generic status string.
	 */
	private void showStatus(String statusCode) {

		String status = null;

		if ("offline".equals(statusCode)) {

			status = getString(R.string.status_offline);
			statusText.setVisibility(View.VISIBLE);

		} else if (statusCode == null) {

			statusText.setText(null);
			statusText.setVisibility(View.GONE);

		} else {

			status = getString(R.string.status, statusCode);
			statusText.setVisibility(View.VISIBLE);

		}

		statusText.setText(status);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final Bundle arguments = requireArguments();
		// Falls back to -1 when no id was passed.
		final long libraryItemId = arguments.getLong("EXTRA_LIBRARY_ITEM_ID", -1L);
		final PurchaseVersionViewModelFactory viewModelFactory = new PurchaseVersionViewModelFactory(
				libraryItemId, this, null);
		final ViewModelProvider viewModelProvider = new ViewModelProvider(this, viewModelFactory);
		viewModel = viewModelProvider.get(PurchaseVersionViewModel.class);
		// The version-details adapter comes first, so its row always sits above the listed items.
		adapter = new ConcatAdapter(
				new ItemAdapter(R.layout.item_base, itemBinder), itemListener);

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
				   @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_purchase_version, container, false);

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// The adapter is kept across view recreation, so it is detached from the old RecyclerView
		// when that view goes away.
		recyclerView.setAdapter(null);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
		observeViewModel();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.purchaseCloseButton:
				dismiss();
				break;

		}

	}

	/**
	 * This field initializer runs when the fragment is constructed, before onCreate reads it. The
	 * binder caches the row views in findViews and fills them in bind from the view model's
	 * document and version.
	 */
	private final ItemAdapter.Binder itemBinder = new ItemAdapter.Binder() {
		private ImageView coverImage;
		private TextView titleText, subtitleText, priceText, ratingText, authorText,
				publisherText, dateText, pagesText, languageText, isbnText, sizeText,
				editionText;

		@Override
		public void findViews(View container) {

			coverImage = container.findViewById(R.id.coverImage);
			titleText = container.findViewById(R.id.titleText);
			subtitleText = container.findViewById(R.id.subtitleText);
			priceText = container.findViewById(R.id.priceText);
			ratingText = container.findViewById(R.id.ratingText);
			authorText = container.findViewById(R.id.authorText);
			publisherText = container.findViewById(R.id.publisherText);
			dateText = container.findViewById(R.id.dateText);
			pagesText = container.findViewById(R.id.pagesText);
			languageText = container.findViewById(R.id.languageText);
			isbnText = container.findViewById(R.id.isbnText);
			sizeText = container.findViewById(R.id.sizeText);
			editionText = container.findViewById(R.id.editionText);

		}

		@Override
		public void bind(View container) {

			ImageLoader.load("file://" + viewModel.getVersion().getCoverPath(), coverImage);
			// Fills every detail text view at once, treating the row as a version item.
			DocumentUtils.bindDocumentDetails(requireContext(),
					DocumentItem.ItemType.VERSION, viewModel.getDocument(), viewModel.getVersion(),
					titleText, subtitleText, priceText, ratingText, authorText,
					publisherText, dateText, pagesText, languageText, isbnText,
					sizeText, editionText);

		}

	};

}
