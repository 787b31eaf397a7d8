/*
 * Loads the file at the intent's data Uri with PDFBox-Android and renders each page once into
 * mPages. showPages then stacks those pages as image views with the signatures drawn on top.
 * Signature boxes and bitmaps come from the static PdfList.mArraySingInfo entry of the selected
 * item, and showPages runs again when the signing pad returns RESULT_OK. Layout and view ids are
 * resolved by name through MResource.
 */
package com.fenmevo.pdf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelia.Sign_View_Activity;
import com.fenmevo.base.BaseActivity;
import com.fenmevo.base.MResource;
import com.fenmevo.base.PdfList;
import com.fenmevo.base.SginInfo;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the contract PdfList.mSelectItem (the file of the ACTION_VIEW Uri) page by page, offers the
 * signing pad, and draws each signature into its box (page fractions of SginInfo.mRect) afterwards.
 */
public class MuPDFActivity extends BaseActivity {
	private static final int REQ_SIGN = 1;

	private LinearLayout mDocView;
	private TextView mTip;
	private ArrayList<Bitmap> mPages = new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ids are looked up by name at runtime, so the layout must define title, docview, pdftip,
		// back and sign.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "azt_pdf_dl"));
		TextView title = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "title"));
		// PdfList.mSelectItem must index both mArrayPdf and mArraySingInfo before this activity
		// starts.
		title.setText(PdfList.mArrayPdf.get(PdfList.mSelectItem).mName);
		mDocView = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "docview"));
		mTip = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pdftip"));
		findViewById(MResource.getIdByName(getApplicationContext(), "id", "back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(MResource.getIdByName(getApplicationContext(), "id", "sign")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MuPDFActivity.this, Sign_View_Activity.class), REQ_SIGN);
			}
		});
		// PDFBox-Android needs its resources initialized before a document is loaded.
		PDFBoxResourceLoader.init(getApplicationContext());
		try {
			// getData must be a Uri whose path is a readable file; a missing Uri throws a
			// NullPointerException, which the catch below handles like any other load error.
			PDDocument doc = PDDocument.load(new File(getIntent().getData().getPath()));
			try {
				PDFRenderer renderer = new PDFRenderer(doc);
				for (int i = 0; i < doc.getNumberOfPages(); i++) {
					mPages.add(renderer.renderImage(i));
				}
			} finally {
				// Closed in finally, because every page is already a bitmap and nothing else reads
				// the document.
				doc.close();
			}
		} catch (Exception e) {
			// After a failure showPages still runs, so the list stays empty and the tip reports 0
			// pages.
			ToastMsg("文件打开失败:" + e);
		}
		showPages();
	}

	private void showPages() {
		ArrayList<SginInfo> signs = PdfList.mArraySingInfo.get(PdfList.mSelectItem);
		int signed = 0;
		mDocView.removeAllViews();
		for (int i = 0; i < mPages.size(); i++) {
			// Signatures are drawn on a mutable ARGB_8888 copy, so mPages stays clean and every
			// call starts from the unsigned render.
			Bitmap page = mPages.get(i).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(page);
			for (int k = 0; signs != null && k < signs.size(); k++) {
				SginInfo info = signs.get(k);
				// Only boxes on this zero-based page that already have a signature bitmap are
				// drawn and counted.
				if (info.mPage == i && info.mSignPicBmp != null) {
					int w = page.getWidth(), h = page.getHeight();
					// mRect holds fractions of the page size: a left of 0.5 on a 1200-pixel-wide
					// page puts the box edge at 600.
					canvas.drawBitmap(info.mSignPicBmp, null, new RectF(info.mRect.left * w, info.mRect.top * h,
							info.mRect.right * w, info.mRect.bottom * h), null);
					signed++;
				}
			}
			ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			iv.setImageBitmap(page);
			mDocView.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// The tip shows the page count and the signed boxes against all boxes; for 3 pages with 1
		// of 2 boxes signed it reads 共3页  签名1/2.
		int boxes = signs == null ? 0 : signs.size();
		mTip.setText("共" + mPages.size() + "页  签名" + signed + "/" + boxes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the pad, leaves the shown pages as they are.
		if (requestCode == REQ_SIGN && resultCode == RESULT_OK) {
			showPages();
		}
	}
}
