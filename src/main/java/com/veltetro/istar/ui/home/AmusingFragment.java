/*
 * Builds a grid of tappable image tiles from a view model and fills an ad container in the same
 * layout. onAttach converts the dp spacing constants and reads the tile height. onCreateView needs
 * those values once initViews takes the model from the service manager, or from IStarConfig when
 * that has none. renderModel then turns each line into a horizontal row of equal-weight tiles.
 * Each tile shows a bundled drawable at once, swaps in a Picasso-loaded bitmap scaled by
 * BitmapScaleTarget, and on click records an event and opens WebActivity.
 */
package com.veltetro.istar.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veltetro.istar.ads.AdSlot;
import com.veltetro.istar.config2.IStarConfig;
import com.veltetro.istar.model.AmusingBlockModel;
import com.veltetro.istar.model.AmusingLineModel;
import com.veltetro.istar.model.AmusingViewModel;
import com.veltetro.istar.navigation.Analytics;
import com.veltetro.istar.ui.WebActivity;
import com.veltetro.istar.ui.base.BaseFragment;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.util.List;

public class AmusingFragment extends BaseFragment {
	/**
	 * Spacings in dp. onAttach converts each one to pixels, so the pixel fields below hold
	 * meaningful values only after the fragment is attached.
	 */
	private static int spacingLarge = 16; // dp
	private static int spacingMedium = 8; // dp
	private static int spacingSmall = 6; // dp
	private static int lineSpacing = 16; // dp
	private static int gridSpacing = 8; // dp

	/**
	 * Pixel margins derived from the dp constants. sideMargin is 16dp and innerMargin 8dp, so two
	 * tiles in a row leave 16dp between them, the same as the outer edges.
	 */
	private int sideMargin;
	private int innerMargin;
	private int smallMargin;
	private int rowTopMargin;
	private int rowGap;

	private Context context;

	private AmusingViewModel model;
	private LinearLayout container;

	/**
	 * Screen width in pixels, which BitmapScaleTarget uses to work out how wide a tile is.
	 */
	private int screenWidth;
	private int itemHeight;

	private List<TextView> dayLabels;

	private AdSlot adSlot;

	public static AmusingFragment newInstance() {
		Logger.error("AmusingFragment", "cycle--->newInstance");
		AmusingFragment fragment = new AmusingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.error("AmusingFragment", "cycle--->onCreate");
		adSlot = new AdSlot();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;

		DisplayMetrics metrics = CommonUtils.getDisplayMetrics(this.context);
		screenWidth = metrics.widthPixels;
		sideMargin = CommonUtils.dpToPx(getContext(), spacingLarge);
		innerMargin = CommonUtils.dpToPx(getContext(), spacingMedium);
		smallMargin = CommonUtils.dpToPx(getContext(), spacingSmall);
		rowTopMargin = CommonUtils.dpToPx(getContext(), lineSpacing);
		rowGap = CommonUtils.dpToPx(getContext(), gridSpacing);
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.amusing_item_height);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_amusing, container, false);
		initViews(view);
		setDayLabels();

		return view;
	}

	public void initViews(View view) {
		// The container must be found before renderModel runs, because renderModel clears and
		// refills it.
		container = (LinearLayout) view.findViewById(R.id.ly_container);
		initAdArea(view);
		onLayoutReady();

		IStarConfig config = IStarConfig.getInstance();
		model = serviceManager.getAmusingModel();
		if (model == null) {
			model = config.loadConfig();
		}
		renderModel(model);
	}

	private void initAdArea(View view) {
		loadAd(view);
	}
	public void loadAd(View view){
		FrameLayout adContainer = (FrameLayout) view.findViewById(R.id.ad_container);
		// Creates the slot here too if onCreate has not done so, so showAd is never called on
		// null.
		if(adSlot==null){
			adSlot = new AdSlot();
		}
		adSlot.showAd(getActivity(), adContainer, 1);
	}
	@Override
	public void onResume(){
		super.onResume();
		if(adSlot!=null){
			adSlot.resume();
		}
	}
	@Override
	public void onPause(){
		if(adSlot!=null){
			adSlot.pause();
		}
		super.onPause();
	}
	@Override
	public void onStop() {

		super.onStop();
		if (adSlot != null) {
			adSlot.stop();
		}
	}

	public void onLayoutReady() {

	}

	public void renderModel(AmusingViewModel model) {
		if (model == null) {
			return;
		}
		// Old rows are cleared first, so rendering again replaces the grid instead of appending to
		// it. A null or empty line list leaves the container empty.
		container.removeAllViews();

		List<AmusingLineModel> lineLst = model.getLineLst();
		if (null == lineLst || lineLst.size() == 0) {
			return;
		}

		LinearLayout.LayoutParams rowParams;
		LinearLayout.LayoutParams blockParams;
		View childBlock;
		for (int i = 0, len = lineLst.size(); i < len; i++) {
			AmusingLineModel line = lineLst.get(i);

			rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = rowTopMargin;

			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setGravity(Gravity.CENTER);

			List<AmusingBlockModel> blockList = line.getLst();
			int blockSize = blockList.size();
			for (int j = 0; j < blockSize; j++) {

				blockParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				// Weight 1 splits the row width evenly among its blocks. The height is fixed at
				// itemHeight, whatever MATCH_PARENT suggested.
				blockParams.weight = 1.f;
				blockParams.height = itemHeight;

				// The tile gets the fixed item height and the line's mode, which BitmapScaleTarget
				// later uses to choose the target width.
				childBlock = createBlockView(blockList.get(j), blockParams.height, line.getMode());

				// A lone block gets sideMargin on both sides. In a pair, the first block gets
				// sideMargin left and innerMargin right, and the second the reverse. Any block
				// after the second gets no margins.
				if (blockSize == 1) {
					blockParams.leftMargin = sideMargin;
					blockParams.rightMargin = sideMargin;
				} else {
					if (j == 0) {
						blockParams.leftMargin = sideMargin;
						blockParams.rightMargin = innerMargin;
					} else if (j == 1) {
						blockParams.leftMargin = innerMargin;
						blockParams.rightMargin = sideMargin;
					}
				}
				rowLayout.addView(childBlock, blockParams);
			}
			container.addView(rowLayout, rowParams);
		}
	}

	public View createBlockView(final AmusingBlockModel model, int height, int mode) {
		final ImageView blockView = new ImageView(context);

		int defaultBgRes = getIconResId(model.getBg());
		// The color resource is a background, so it shows wherever the drawable does not cover the
		// view.
		blockView.setBackgroundResource(R.color.amusing_block_title);
		blockView.setImageResource(defaultBgRes);

		// FIT_XY stretches the bundled drawable over the whole tile. BitmapScaleTarget switches to
		// MATRIX once a remote bitmap arrives.
		blockView.setScaleType(ImageView.ScaleType.FIT_XY);
		String bgUrl = model.getBgUrl();
		if (!TextUtils.isEmpty(bgUrl)) {
			BitmapScaleTarget target = new BitmapScaleTarget(blockView, mode, height);
			// Picasso holds a Target weakly; the view's tag keeps it until the image arrives.
			blockView.setTag(target);
			// The same bundled drawable serves as placeholder and as error image, so a failed load
			// leaves the tile as it first looked.
			Picasso.with(getActivity()).load(bgUrl)
			.placeholder(defaultBgRes)
			.error(defaultBgRes)
			.into(target);
		}
		blockView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A null title becomes an empty string only for the analytics event. openWebPage
				// still receives the raw title, which may be null.
				String eventTitle = model.getTitle();
				if (eventTitle == null) {
					eventTitle = "";
				}
				Analytics.eventBaiDuStatics(getContext(), "mof", eventTitle);
				openWebPage(model.getUrl(), model.getTitle(),model.getHiddenTitle());
			}
		});
		return blockView;
	}

	public int getIconResId(String res) {
		int defaultRes = R.drawable.ic_aqi_def;
		if (TextUtils.isEmpty(res)) {
			return defaultRes;
		}
		// Looks up a drawable by name in package com.veltetro.istar. An unknown name returns 0, so
		// the default is used.
		int resId = getResources().getIdentifier(res, "drawable", "com.veltetro.istar");
		if (resId == 0) {
			return defaultRes;
		}
		return resId;
	}

	/**
	 * WebActivity receives the values under the extras named url, title and hidden.
	 */
	public void openWebPage(String url, String title,boolean hideBar) {
		Intent intent = new Intent();
		intent.setClass(getContext(), WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("hidden", hideBar);
		startActivity(intent);
	}

	/**
	 * Picasso target that scales a loaded bitmap to the tile's width and height. Width and height
	 * are scaled independently, so the bitmap's aspect ratio is not kept.
	 */
	class BitmapScaleTarget implements Target {
		ImageView imageView;
		int mode;
		int height;

		public BitmapScaleTarget(ImageView imageView, int mode, int height) {
			this.imageView = imageView;
			this.mode = mode;
			this.height = height;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if(bitmap!=null){
				int desWidthContainsMargin;
				if (mode == 2) {
					// Mode 2 means two tiles per row. The width is the screen width minus two
					// outer margins and the middle gap, which is 3 × sideMargin because 2 ×
					// innerMargin equals sideMargin, halved with integer division. Example: a
					// 1080px screen with sideMargin 48 gives (1080 - 144) / 2 = 468, so a
					// 234px-wide bitmap gets widthScale 2.0.
					desWidthContainsMargin = (screenWidth - (sideMargin * 3)) / 2;
				} else {
					desWidthContainsMargin = screenWidth - (sideMargin * 2);
				}
				float desWidth = desWidthContainsMargin;
				float widthScale = desWidth / bitmap.getWidth();
				// The height scale stands alone. Example: a 100px-high bitmap in a 300px tile gets
				// 3.0 whatever its width scale is.
				float heightScale = (float) height / bitmap.getHeight();
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				Logger.debug("AmusingFragment", "amusing view scaleW=" + widthScale + "  scaleH=" + heightScale);
				Matrix matrix = new Matrix();
				matrix.setScale(widthScale, heightScale);
				imageView.setImageMatrix(matrix);
				imageView.setImageBitmap(bitmap);
			}

		}

		/**
		 * Nothing is set here, so after a failure the tile keeps the drawable that createBlockView
		 * gave it.
		 */
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			Logger.debug("AmusingFragment", "amusing view onBitmapFailed");
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			Logger.debug("AmusingFragment", "amusing view onPrepareLoad");

		}

	}

	/**
	 * Fills the labels with fixed strings, but only when the label list exists and has exactly as
	 * many entries as there are values. Otherwise it returns without touching anything.
	 */
	public void setDayLabels() {

		String[] dayLabelValues = new String[] { "06", "11", "16", "20", "22", "33", "07" };
		if (null == dayLabels || dayLabels.size() != dayLabelValues.length) {
			return;
		}
		for (int i = 0; i < dayLabelValues.length; i++) {
			dayLabels.get(i).setText(dayLabelValues[i]);
		}
	}

}
