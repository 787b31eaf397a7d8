package com.android.isale;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.android.isale.constants.Configs;
import com.android.isale.web.WebCall;
import com.leaf.library.util.AndroidUtil;
import com.leaf.library.widget.LoadingView;
import com.valvanex.android.base.BaseSupport;
import com.valvanex.android.util.ImageCompress;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 网页模块：按 WEBVIEW_URL 打开服务端页面，标题为 WEBVIEW_TITLE（同 ModuleIndexActivityBack，无子模块标签）
 */
public class WebActivity extends ShActivity
{
	private final static String TAG = "Common";

	public final static String WEBVIEW_URL = "WEBVIEW_URL";
	public final static String WEBVIEW_TITLE = "WEBVIEW_TITLE";

	private final static int FILECHOOSER_RESULTCODE = 3;
	private final static int JS_FILE_CHOOSE = 4;

	private WebView webView;
	private LoadingView loadingView;
	private ValueCallback<Uri[]> mUploadMessage;
	private String callbackScript = null;// js方式调用摄像头的回调
	private String mCameraFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(WEBVIEW_TITLE);
		if (title != null)
		{
			setTitle(title);
		}
		setContentView(R.layout.activity_web);
		setCommonCustomerActionBar();

		webView = (WebView) findViewById(R.id.webView);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.indexOf(Configs.SESSION_TIME_OUT) != -1)
				{
					showLogin();
					return true;
				}
				if (url.indexOf(Configs.SESSION_EXPIRED) != -1)
				{
					Toast.makeText(WebActivity.this,
							"您的账号在别处登录，请您重新登录，建议您修改密码。", Toast.LENGTH_SHORT).show();
					showLogin();
					return true;
				}
				if (url.indexOf("js-call://") != -1)
				{
					String[] paramsArr = url.substring(10).split("/");
					if (paramsArr.length == 2 && "camera".equals(paramsArr[0]))
					{
						callbackScript = paramsArr[1];
						startActivityForResult(createCameraIntent(), JS_FILE_CHOOSE);
						return true;
					}
				}
				if (!url.startsWith("http"))
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException e)
					{
						Log.w(TAG, "no activity for " + url);
					}
					return true;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				if (progress == 100)
				{
					loadingView.stopLoading();
				}
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
					FileChooserParams params)
			{
				if (mUploadMessage != null)
				{
					mUploadMessage.onReceiveValue(null);
				}
				mUploadMessage = callback;
				startActivityForResult(createCameraIntent(), FILECHOOSER_RESULTCODE);
				return true;
			}
		});
		webView.addJavascriptInterface(new WebCall(this), "webview");

		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		List<Cookie> cookies = BaseSupport.getCookieStore().getCookies();
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				cm.setCookie(Configs.SERVER_URL, cookie.getName() + "=" + cookie.getValue()
						+ ";domain=" + cookie.getDomain());
			}
			CookieSyncManager.getInstance().sync();
		}

		loadingView.showLoading();
		webView.loadUrl(getIntent().getStringExtra(WEBVIEW_URL));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CookieManager cm = CookieManager.getInstance();
		if (cm.hasCookies())
		{
			cm.removeAllCookie();
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void showLogin()
	{
		sendBroadcast(new Intent("com.android.isale.EVENT_SESSION_TIMEOUT"));
		startActivity(new Intent(this, TestLoginActivity.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		File file = null;
		if (resultCode == RESULT_OK)
		{
			if (data != null && data.getExtras() != null && data.getExtras().containsKey("data"))
			{
				file = AndroidUtil.getFileFromBitmap((Bitmap) data.getExtras().get("data"));
			}
			else if (data != null && data.getData() != null)
			{
				file = compressFile(data.getData(), null);
			}
			else if (mCameraFilePath != null)
			{
				file = compressFile(null, mCameraFilePath);
			}
		}
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null)
		{
			mUploadMessage.onReceiveValue(file != null && file.exists()
					? new Uri[] { Uri.fromFile(file) } : null);
			mUploadMessage = null;
		}
		else if (requestCode == JS_FILE_CHOOSE && callbackScript != null && file != null)
		{
			String path = file.getAbsolutePath();
			String ext = path.substring(path.lastIndexOf(".") + 1);
			webView.loadUrl("javascript:" + callbackScript + "('webview.base64File(\"" + path
					+ "\")','" + ext + "','','Android')");
		}
	}

	private File compressFile(Uri uri, String filePath)
	{
		ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
		try
		{
			options.destFile = File.createTempFile("temp", ".jpg", getExternalCacheDir());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		options.uri = uri;
		options.sourceFilePath = filePath;
		options.maxWidth = getWindowManager().getDefaultDisplay().getWidth();
		options.maxHeight = getWindowManager().getDefaultDisplay().getHeight();
		Bitmap bitmap = new ImageCompress().compressFromUri(this, options);
		return bitmap != null ? options.destFile : null;
	}

	private Intent createCameraIntent()
	{
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mCameraFilePath = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File savedir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM), "browser-photos");
			savedir.mkdirs();
			mCameraFilePath = new File(savedir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		}
		return camera;
	}
}
