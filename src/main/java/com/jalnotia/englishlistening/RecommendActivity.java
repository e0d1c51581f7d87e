/*
 * Shows a list of recommended entries fetched from the server and sets up the shared image loader.
 * onCreate starts an asynchronous ServerDataController request with message id 4. Its handler
 * casts the returned data to a GeneralEntry list and installs a RecommendAdapter on the list view.
 * initImageLoader initialises the ImageLoader singleton and stores it in the static imageloader
 * field.
 */
package com.jalnotia.englishlistening;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalnotia.englishlistening.adapter.RecommendAdapter;
import com.jalnotia.englishlistening.controller.ServerDataController;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import com.jalnotia.englishlistening.common.AdsUtil;
import mivavo.lib.common.UtilFunction;
import com.jalnotia.englishlistening.common.UtilLanguage;
import mivavo.lib.common.WebserviceMess;

import java.util.ArrayList;

public class RecommendActivity extends Activity {
	
	ListView lvRecommend;
	RecommendAdapter adapter;
	ArrayList<GeneralEntry> data;

	/**
	 * Static and shared across the app; it stays null until initImageLoader has run once.
	 */
	public static ImageLoader imageloader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtilFunction.changeSystemStatusBarColorId(R.color.main_jalnotia_status_bar, this);
		UtilLanguage.updateLanguage(this);
		setContentView(R.layout.activity_recommend);
		
		lvRecommend = findViewById(R.id.lv_recommend);
		
		// The request is sent before the image loader is initialised; the reply arrives later
		// through a handler created on the main thread.
		getData();
		
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initImageLoader(this);
		
		AdsUtil.addAdMod(this, (ViewGroup) findViewById(R.id.lnAdmob));
	}
	
	private void getData() {
		WebserviceMess mess = new WebserviceMess();
		mess.setMessId(4);
		ServerDataController serverDataController = new ServerDataController(this,
				new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						WebserviceMess result = (WebserviceMess) msg.obj;
						
						// A null reply leaves the list empty and untouched.
						if (result == null) {
							return false;
						}
						data = (ArrayList<GeneralEntry>) result.getData();
						adapter = new RecommendAdapter(RecommendActivity.this, data, false, false);
						lvRecommend.setAdapter(adapter);
						
						return false;
						}
				}), mess);
		serverDataController.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Images are cached on disk and in memory, with the YouTube frame shown both while loading and
	 * on failure. Two download threads run just below normal priority in FIFO order, with a 1 MiB
	 * LRU memory cache and only one cached size per image.
	 */
	public static void initImageLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.considerExifParams(true)
				.delayBeforeLoading(5)
				.showImageOnFail(R.drawable.frame_youtube)
				.showImageOnLoading(R.drawable.frame_youtube)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(2)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(1024 * 1024))
				.memoryCacheSize(1024 * 1024)
				.memoryCacheSizePercentage(13)
				.imageDownloader(new BaseImageDownloader(context))
				.defaultDisplayImageOptions(options)
				.build();
		
		ImageLoader.getInstance().init(config);
		imageloader = ImageLoader.getInstance();
	}
}
