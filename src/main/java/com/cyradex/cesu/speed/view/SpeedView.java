/*
 * Renders a speed-test gauge and, once the test is stopped, a result screen, both driven by
 * download callbacks. The constructor registers the view as a download listener, loads its bitmaps
 * and starts a background loop. That loop moves pointerAngle toward targetAngle by at most one
 * unit every 30 ms and requests a redraw. onSpeed and onPercent set that target, the speed label
 * and the bar fill. onFinish works out the quality tier, the ranking percent and the saved speed
 * text, posts a message to the supplied handler and unregisters. onDraw picks its layout from the
 * stopped flag, which callers set through setStop.
 */
package com.cyradex.cesu.speed.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.Log;

import com.cyradex.cesu.MyApplication;
import com.cyradex.cesu.R;
import com.cyradex.cesu.speed.MultiThreadDownloader;
import com.cyradex.cesu.util.BitmapLoader;
import com.cyradex.cesu.util.ConfigInit;
import com.cyradex.cesu.util.LocaleUtil;

import java.io.InputStream;

/**
 * The Runnable side is the animation thread: it reads targetAngle and writes pointerAngle, and
 * onDraw reads pointerAngle.
 */
public class SpeedView extends StrokeView implements MultiThreadDownloader.DownloadListener,
		Runnable {

	private MultiThreadDownloader downloader;
	/**
	 * Bar fill from 0 to 100, set by onPercent; values above 98 are snapped to 100.
	 */
	private float barPercent;
	Bitmap scaleBitmap, pointerBitmap, revealBitmap, progressDownBitmap,
			progressUpBitmap, headBitmap, exitFocusBitmap, youhuaBitmap,
			downIconBitmap, upIconBitmap, circleBitmap;
	/**
	 * 检测速度图片
	 */
	private Bitmap[] qualityBitmaps;

	/**
	 * Chosen by onFinish from qualityBitmaps and drawn on the result screen; it stays null until
	 * then, so the result image is skipped if that screen shows earlier.
	 */
	private Bitmap qualityBitmap;

	/**
	 * Reused every frame as the source rectangle that crops the progress bitmaps to the filled
	 * width.
	 */
	Rect clipRect = new Rect();
	private Handler handler;

	/**
	 * The handler receives the completion and error messages. Most bitmaps are loaded once here,
	 * but icon2 and icon1 are loaded inside onDraw instead.
	 */
	public SpeedView(Context context, Handler handler) {
		super(context);

		this.handler = handler;
		pointerMatrix = new Matrix();
		setFocusable(false);
		setFocusableInTouchMode(false);

		/** 添加下载进度监听 */
		MultiThreadDownloader.addListener(this);
		// Picks the localized set of quality images; the index order 0, 1, 2 must match the tiers
		// onFinish selects.
		if (LocaleUtil.isChinese()) {
			qualityBitmaps = new Bitmap[] { BitmapLoader.load("sd.png"),
					BitmapLoader.load("hd.png"), BitmapLoader.load("uhd.png") };
		} else {
			qualityBitmaps = new Bitmap[] { BitmapLoader.load("sd_en.png"),
					BitmapLoader.load("hd_en.png"), BitmapLoader.load("uhd_en.png") };
		}

		scaleBitmap = BitmapLoader.load("scale.png");
		// The pointer, progress, exit-focus and youhua images go through loadImage, which rescales
		// them to the screen; the others come from BitmapLoader unscaled by this class.
		pointerBitmap = loadImage("pointer.png");
		revealBitmap = BitmapLoader.load("reveal.png");
		progressDownBitmap = loadImage("progress_down.png");
		progressUpBitmap = loadImage("progress_up.png");
		headBitmap = BitmapLoader.load("bg_head.png");
		exitFocusBitmap = loadImage("exit_focus.png");
		youhuaBitmap = loadImage("youhua.png");
		downIconBitmap = BitmapLoader.load("down_icon.png");
		upIconBitmap = BitmapLoader.load("up_icon.png");
		circleBitmap = BitmapLoader.load("circle.png");
		// The pointer animation thread runs from construction until setRunning(false).
		new Thread(this).start();
		/** 测试记录的最后一次的下载网速 */
		prefs = context.getSharedPreferences("Net", Context.MODE_PRIVATE);
		// Editor kept for onFinish, which stores the formatted download speed under the key
		// download.
		prefsEditor = prefs.edit();

	}

	private Rect drawRect = new Rect();
	/**
	 * Label under the gauge, rewritten by onSpeed on each speed report.
	 */
	private String speedText = "";
	/**
	 * Selects which way the progress bar fills in onDraw; see the two branches there.
	 */
	private boolean changePre = true;
	/**
	 * Share of users beaten, computed in onFinish; it stays unchanged when the result is slow.
	 */
	private float percent;
	private String downSpeedText = "";
	private String upSpeedText = "";
	/**
	 * Gauge position in pointer units, 0 to 55, set by onSpeed; the animation thread chases it.
	 */
	private float targetAngle;

	public String getSpeedText() {
		return speedText;
	}

	public void setSpeedText(String speedText) {
		this.speedText = speedText;
	}

	public void setChangePre(boolean changePre) {
		this.changePre = changePre;
	}

	public String getUpSpeedText() {
		return upSpeedText;
	}

	public void setUpSpeedText(String upSpeedText) {
		this.upSpeedText = upSpeedText;
	}

	public float getTargetAngle() {
		return this.targetAngle;
	}

	public void setTargetAngle(float targetAngle) {
		this.targetAngle = targetAngle;
	}

	/** 标记完成前是否结束 */
	public boolean stopped = false;
	/** 标记是否已经开始传输数据 */
	public boolean going = false;
	private Matrix pointerMatrix;
	/**
	 * Fill of the result-screen bar, 0 to 100, drawn only while going is true.
	 */
	public float progress = 0;

	public float getProgress() {
		return this.progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setGoing(boolean going) {
		this.going = going;
	}

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	public void setStop(boolean stop) {
		this.stopped = stop;
	}

	/**
	 * Animated position in the same units as targetAngle; each unit is 5 degrees of pointer
	 * rotation and one lit tick.
	 */
	private float pointerAngle = 0;
	private float lastTarget = 0;
	/**
	 * Volatile so that setRunning(false) from another thread is seen by the animation loop and
	 * ends it.
	 */
	private volatile boolean running = true;

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		int width = super.getWidth();

		// Live gauge layout: sizes are design units scaled through ConfigInit and centred
		// horizontally on the view width.
		if (!stopped) {
			/** 测速中 */
			drawRect.left = (width - ConfigInit.scaleWidth(334)) / 2;
			drawRect.top = ConfigInit.scaleHeight(222);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(334);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(288);

			if (scaleBitmap != null) {
				canvas.drawBitmap(scaleBitmap, null, drawRect, paint);
			}

			drawRect.left = (width - ConfigInit.scaleWidth(76)) / 2;
			drawRect.top = ConfigInit.scaleHeight(351);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(76);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(76);

			if (circleBitmap != null) {
				canvas.drawBitmap(circleBitmap, null, drawRect, paint);
			}

			if (pointerBitmap != null) {
				// Rebuilt each frame: translate to the dial, then rotate about the pivot
				// scaleWidth(50)/2, scaleHeight(110). The angle is pointerAngle*5-135, so 0 gives
				// -135 degrees and the maximum 55 gives 140.
				pointerMatrix.reset();
				pointerMatrix.preTranslate((width - ConfigInit.scaleWidth(50)) / 2,
						ConfigInit.scaleHeight(278));
				pointerMatrix.preRotate(pointerAngle * 5f - 135,
						ConfigInit.scaleWidth(50) / 2, ConfigInit.scaleHeight(110));

				canvas.drawBitmap(pointerBitmap, pointerMatrix, null);
			}

			drawRect.left = (width - ConfigInit.scaleWidth(221)) / 2;
			drawRect.top = ConfigInit.scaleHeight(510);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(221);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(138);

			if (revealBitmap != null) {
				canvas.drawBitmap(revealBitmap, null, drawRect, paint);
			}
			// When changePre is true the down image is the track and the up image is cropped to
			// barPercent, so 50 draws scaleWidth(220) of 440. Otherwise the up image is the track
			// and the down image covers the remaining 440-440*barPercent/100.
			if (changePre) {
				drawRect.left = (width - ConfigInit.scaleWidth(440)) / 2;
				drawRect.top = ConfigInit.scaleHeight(690);
				drawRect.right = drawRect.left + ConfigInit.scaleWidth(438);
				drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(55);

				if (progressDownBitmap != null) {
					canvas.drawBitmap(progressDownBitmap, null, drawRect, paint);
				}
				/** 绘制进度条 */
				drawRect.left = (width - ConfigInit.scaleWidth(440)) / 2;
				drawRect.top = ConfigInit.scaleHeight(690);
				drawRect.right = drawRect.left + ConfigInit.scaleWidth(440 * barPercent
						/ 100);
				drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(52);

				/** 绘制ClipImage */
				clipRect.left = 0;
				clipRect.top = 0;
				clipRect.right = ConfigInit.scaleWidth(440 * barPercent / 100);
				clipRect.bottom = ConfigInit.scaleHeight(55);

				if (progressDownBitmap != null) {
					canvas.drawBitmap(progressUpBitmap, clipRect, drawRect,
							paint);
				}
			} else {
				drawRect.left = (width - ConfigInit.scaleWidth(440)) / 2;
				drawRect.top = ConfigInit.scaleHeight(690);
				drawRect.right = drawRect.left + ConfigInit.scaleWidth(438);
				drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(52);

				if (progressDownBitmap != null) {
					canvas.drawBitmap(progressUpBitmap, null, drawRect, paint);
				}
				/** 绘制进度条 */
				drawRect.left = (width - ConfigInit.scaleWidth(440)) / 2;
				drawRect.top = ConfigInit.scaleHeight(690);
				drawRect.right = drawRect.left
						+ ConfigInit.scaleWidth(440 - 440 * barPercent / 100);
				drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(52);

				/** 绘制ClipImage */
				clipRect.left = 0;
				clipRect.top = 0;
				clipRect.right = ConfigInit.scaleWidth(440 - 440 * barPercent / 100);
				clipRect.bottom = ConfigInit.scaleHeight(55);

				if (progressDownBitmap != null) {
					canvas.drawBitmap(progressDownBitmap, clipRect, drawRect,
							paint);
				}
			}

			drawRect.left = ConfigInit.scaleWidth(220);
			drawRect.top = ConfigInit.scaleHeight(704);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(25);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(20);

			Bitmap bitmap = loadImage("icon2.png");
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, drawRect, paint);
			}

			drawRect.left = ConfigInit.scaleWidth(614);
			drawRect.top = ConfigInit.scaleHeight(700);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(16);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(32);

			Bitmap bitmap1 = BitmapLoader.load("icon1.png");
			if (bitmap1 != null) {
				canvas.drawBitmap(bitmap1, null, drawRect, paint);
			}

			/** 绘制速度文字 */
			paint.setColor(Color.WHITE);
			// The speed text is centred by measuring it with the same bold white paint it is drawn
			// with.
			paint.setTextSize(ConfigInit.scaleHeight(55));
			paint.setFakeBoldText(true);
			canvas.drawText(
					speedText,
					(width - (int) paint.measureText(speedText)) / 2,
					ConfigInit.scaleHeight(625),
					paint);

			// Moves the origin to the dial centre, 50 scaled units above the canvas middle; the
			// tick rings below are drawn around it inside save/restore pairs.
			canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2
					- ConfigInit.scaleHeight(50));

			canvas.save();
			canvas.rotate(45f, 0, 0);
			int r = ConfigInit.scaleHeight(200);
			Paint dashPaint = new Paint(paint);
			dashPaint.setColor(Color.BLACK);
			dashPaint.setStrokeWidth(ConfigInit.scaleSize(15));
			// Draws 55 dark ticks 5 degrees apart from a 45-degree start, a 270-degree sweep, each
			// running from radius r outward by 20.
			for (int i = 0; i < 55; i++) {

				canvas.drawLine(0, r, 0, r + 20, dashPaint);
				canvas.rotate(5, 0, 0);

			}
			canvas.restore();
			canvas.save();
			canvas.rotate(45f, 0, 0);

			Paint dashPaint1 = new Paint(paint);
			dashPaint1.setColor(Color.BLUE);
			dashPaint1.setStrokeWidth(ConfigInit.scaleSize(15));

			new LinearGradient(0, 0, ConfigInit.scaleSize(20),
					ConfigInit.scaleSize(20),
					new int[] { -12004916, -14907666, -12490271, -12042869 },
					null, Shader.TileMode.REPEAT);

			int colorOffset = 0;
			// Lights one tick per started pointer unit over the dark ring, so pointerAngle 39.8
			// lights 40 ticks; the colour value grows by 3 per tick along the arc.
			for (int i = 0; i < pointerAngle; i++) {

				colorOffset += 3;
				int color = -14907840 + colorOffset;
				dashPaint1.setColor(color);

				canvas.drawLine(0, r, 0, r + 20, dashPaint1);
				canvas.rotate(5, 0, 0);

			}
			canvas.restore();
		} else {
			// Result screen: the quality image, the up and down speeds, the ranking or
			// slow-network line and, while going, an extra progress bar.
			Paint mypaint = new Paint();
			mypaint.setColor(Color.WHITE);
			mypaint.setTextSize(ConfigInit.scaleHeight(32));

			if (slow) {
				// setAlpha then forces full opacity on the colour set here.
				mypaint.setColor(16777215);
				mypaint.setAlpha(255);
				mypaint.setTextSize(ConfigInit.scaleHeight(38));
				String str = MyApplication.getInstance().getResources().getString(R.string.how_slow_your_network_speed);
				canvas.drawText(str, (width - (int) mypaint.measureText(str)) / 2, ConfigInit.scaleHeight(340),
						mypaint);
			} else {
				mypaint.setColor(16777215);
				mypaint.setAlpha(255);
				mypaint.setTextSize(ConfigInit.scaleHeight(38));
				String shareText = "";
				if (LocaleUtil.isChinese()) {
					shareText = "\u51fb\u8d25\u5168\u56fd             \u7528\u6237";
				} else {
					shareText = "The speed is over            of users";
				}
				int shareTextWidth = (int) mypaint.measureText(shareText);

				canvas.drawText(shareText, (width - shareTextWidth) / 2, ConfigInit.scaleHeight(340),
						mypaint);

				Paint percentPaint = new Paint();
				percentPaint.setTextSize(ConfigInit.scaleHeight(56));
				percentPaint.setColor(Color.WHITE);
				// Rounded share, so percent 85.6 gives 86%.
				String percentText = Math.round(percent) + "%";
				if (LocaleUtil.isChinese()) {
					// The percentage is drawn into the blank gap left in shareText. The English text is
					// shifted a further scaleWidth(42) because its gap sits elsewhere.
					canvas.drawText(percentText, (width - shareTextWidth) / 2 + mypaint.measureText(shareText)
							/ 2 - ConfigInit.scaleWidth(15), ConfigInit.scaleHeight(340), percentPaint);
				} else {
					canvas.drawText(percentText, (width - shareTextWidth) / 2 + mypaint.measureText(shareText)
							/ 2 - ConfigInit.scaleWidth(15) + ConfigInit.scaleWidth(42), ConfigInit.scaleHeight(340), percentPaint);
				}
			}

			drawRect.left = (width - ConfigInit.scaleWidth(358)) / 2;
			drawRect.top = ConfigInit.scaleHeight(50);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(358);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(169);

			if (qualityBitmap != null) {
				canvas.drawBitmap(qualityBitmap, null, drawRect, mypaint);
			}
			// The down-speed icon sits 45 units right of centre and the up icon below sits 180
			// units left; each is followed by its text 10 units past the icon.
			drawRect.left = (width - ConfigInit.scaleWidth(23)) / 2 +ConfigInit.scaleWidth(45);
			drawRect.top = ConfigInit.scaleHeight(250);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(23);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(23);

			if (downIconBitmap != null) {
				canvas.drawBitmap(downIconBitmap, null, drawRect, mypaint);
				canvas.drawText(downSpeedText,
						drawRect.right + ConfigInit.scaleWidth(10),
						drawRect.top + ConfigInit.scaleWidth(23), mypaint);
			}

			drawRect.left = (width - ConfigInit.scaleWidth(23)) / 2 - ConfigInit.scaleWidth(180);
			drawRect.top = ConfigInit.scaleHeight(250);
			drawRect.right = drawRect.left + ConfigInit.scaleWidth(23);
			drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(23);

			if (upIconBitmap != null) {
				canvas.drawBitmap(upIconBitmap, null, drawRect, mypaint);
				canvas.drawText(upSpeedText, drawRect.right + ConfigInit.scaleWidth(10),
						drawRect.top + ConfigInit.scaleWidth(23), mypaint);
			}

			if (going) {
				drawRect.left = (width - ConfigInit.scaleWidth(290)) / 2;
				drawRect.top = ConfigInit.scaleHeight(660);
				// Crops exitFocusBitmap to the progress share of 290 units, so progress 50 draws
				// scaleWidth(145).
				drawRect.right = drawRect.left + ConfigInit.scaleWidth(progress * 290 / 100);
				drawRect.bottom = drawRect.top + ConfigInit.scaleHeight(84);

				Rect r = new Rect();
				r.left = 0;
				r.top = 0;
				r.right = ConfigInit.scaleWidth(progress * 290 / 100);
				r.bottom = ConfigInit.scaleHeight(84);

				if (exitFocusBitmap != null) {
					canvas.drawBitmap(exitFocusBitmap, r, drawRect, null);
				}

				mypaint.setColor(Color.WHITE);
				mypaint.setTextSize(ConfigInit.scaleHeight(40));
				mypaint.setFakeBoldText(true);
				String downloadingText = MyApplication.getInstance().getResources().getString(R.string.downloading);
				canvas.drawText(
						downloadingText,
						(width - (int) mypaint.measureText(downloadingText)) / 2,
						ConfigInit.scaleHeight(717),
						mypaint);
			}
		}
	}

	/**
	 * Set by onFinish when the final speed is under 50; it makes the result line show the
	 * slow-network message instead of the percentage.
	 */
	private boolean slow = false;

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		try {
			// One-second pause before the pointer starts moving.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 指针每步转动一格，逐渐逼近目标角度
		while (running) {
			try {
				lastTarget = targetAngle;
				// Moves at most one unit per pass and lands exactly on a fractional target: going
				// from 0 to 39.79 takes 40 passes, about 1.2 s at 30 ms each.
				if (targetAngle - pointerAngle > 0) {
					pointerAngle += Math.min(1, targetAngle - pointerAngle);
				} else if (targetAngle - pointerAngle < 0) {
					pointerAngle -= Math.min(1, pointerAngle - targetAngle);
				} else if (targetAngle - pointerAngle == 0) {
					// At the target it sleeps without invalidating, so an idle gauge triggers no
					// redraws.
					Thread.sleep(30);
					continue;
				}
				// postInvalidate is used because this loop runs off the UI thread.
				postInvalidate();

				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** 初始化下载JOB信息 */
	public void initDownloader() {
		// 测试地址
		String[] urls;
		// Both locales get the same two test addresses.
		if (LocaleUtil.isChinese()) {
			urls = new String[] { "http://download.taobaocdn.com/wireless/taobao4android/latest/702757.apk?spm=0.0.0.0.jgqN1d&file=702757.apk", "http://dldir1.qq.com/qqfile/QQforMac/QQ_V3.1.2.dmg" };
		} else {
			urls = new String[] { "http://download.taobaocdn.com/wireless/taobao4android/latest/702757.apk?spm=0.0.0.0.jgqN1d&file=702757.apk", "http://dldir1.qq.com/qqfile/QQforMac/QQ_V3.1.2.dmg" };
		}
		// Builds the downloader with 10 and the address list and keeps it in the field.
		this.downloader = new MultiThreadDownloader(10, urls);
	}

	@Override
	public void onStart() {
	}

	/**
	 * Maps speed to pointer units in piecewise linear bands that join end to end. 0 to 512 maps to
	 * 1 to 19. The bands 512 to 1024, 1024 to 2048, 2048 to 5120 and 5120 to 10240 each add 9
	 * units, and anything above 10240 is capped at 55. For example, 3000 gives
	 * (3000-2048)/3072*9+37, about 39.79. A negative speed leaves the angle at 0.
	 */
	@Override
	public void onSpeed(float timeSpeed) {
		float angle=0f;
		if(timeSpeed>10240){
			angle=55;
		}else if(timeSpeed>5120){
			angle=(timeSpeed-5120)/5120*9+46;
		}else if(timeSpeed>2048){
			angle=(timeSpeed-2048)/3072*9+37;
		}else if(timeSpeed>1024){
			angle=(timeSpeed-1024)/1024*9+28;
		}else if(timeSpeed>512){
			angle=(timeSpeed-512)/512*9+19;
		}else if(timeSpeed>=0){
			angle=timeSpeed/512*18+1;
		}
		targetAngle = angle;
		// Below 1000 the label shows K with one decimal, otherwise M with two: 800 gives 800.0 K
		// and 3000 gives 3.00 M.
		speedText = timeSpeed < 1000 ? String.format("%03.1f K",
				timeSpeed) : String.format("%1.2f M",
				timeSpeed / 1000);

	}

	@Override
	public void onPercent(float percent) {
		// Snaps anything above 98 to a full bar, so 98.5 becomes 100.
		barPercent = percent > 98 ? 100 : percent;
	}

	@SuppressLint("NewApi")
	@Override
	public void onFinish(float timeSpeed) {

		Log.i("av======", timeSpeed + "");
		// Tiers: under 200 picks image 0, 200 to under 400 picks image 1, and every other value,
		// negatives included, picks image 2.
		if (timeSpeed >= 0 && timeSpeed < 200) {
			qualityBitmap = qualityBitmaps[0];
			Log.i("av======", "标清");
		} else if (timeSpeed >= 200 && timeSpeed < 400) {
			qualityBitmap = qualityBitmaps[1];
			Log.i("av======", "标清");
		} else if (timeSpeed >= 400 && timeSpeed < 5000) {
			qualityBitmap = qualityBitmaps[2];
			Log.i("av======", "高清");
		} else if (timeSpeed >= 5000 && timeSpeed < 20000) {
			qualityBitmap = qualityBitmaps[2];
			Log.i("av======", "超清");
		} else {
			qualityBitmap = qualityBitmaps[2];
			Log.i("av======", "超清");
		}

		// The ranking percent joins without gaps. 50 to 500 maps to 8.5 to 76, so 300 gives 46.
		// 500 to 2800 maps to 76 to 99, so 1500 gives 86. 2800 or more gives 99.
		if (timeSpeed < 50) {
			slow = true;
		} else {
			if (timeSpeed >= 50 && timeSpeed < 500) {
				percent = (float) (0.15 * timeSpeed + 1);
			} else if (timeSpeed >= 500 && timeSpeed < 2800) {
				percent = (float) (0.01 * (timeSpeed - 500) + 76);
			} else if (timeSpeed >= 2800) {
				percent = 99f;
			}
		}
		// 1500 is saved as 1.5 M/s and 300 as 300.0 K/s; commit writes synchronously on the
		// calling thread.
		downSpeedText = timeSpeed < 1000 ? String.format("%03.1f K/s",
				timeSpeed) : String.format("%1.1f M/s",
				timeSpeed / 1000);
		prefsEditor.putString("download", downSpeedText).commit();
		/** 去执行下个事件 */
		handler.sendEmptyMessageDelayed(17689, 0);

		// Unregisters so later download callbacks stop changing this view.
		MultiThreadDownloader.removeListener(this);
	}

	@Override
	public void onError(float errorCode) {
		// Only notifies the handler; the gauge keeps its last target.
		handler.sendEmptyMessageDelayed(9856, 0);
	}
	
	/**
	 * Overwritten by each loadImage call, so they hold the size of the last decoded image.
	 */
	int imageWidth;
	int imageHeight;
	/**
	 * Ratios of the reference 1920x1080 layout, swapped for portrait, to the screen size; they are
	 * also left over from the last loadImage call.
	 */
	private float scaleX;
	private float scaleY;

	/**
	 * Decodes assets/images/<name> and scales it by the inverse of scaleX and scaleY. On a
	 * 1280x720 screen both ratios are 1.5, so a 300x150 image becomes 200x100. A screen height of
	 * 672 is treated as 720, and any failure returns null.
	 */
	public Bitmap loadImage(String name) {
		InputStream in = null;

		try {
			in = MyApplication.getInstance().getAssets()
					.open("images/" + name);
			if (in == null)
				return null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 has no alpha channel, so transparent areas of these images are not kept.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;

			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);

			this.imageWidth = bmp.getWidth();
			this.imageHeight = bmp.getHeight();

			float standardW = ConfigInit.screenWidth;
			float standardH = ConfigInit.screenHeight;
			if (ConfigInit.screenHeight == 672) {
				standardH = 720;
			}
			if (standardW > standardH) {
				scaleX = 1920f / standardW;
				scaleY = 1080f / standardH;
			} else {
				scaleX = 1080f / standardW;
				scaleY = 1920f / standardH;
			}

			float x = (1 / scaleX);
			float y = (1 / scaleY);
			Matrix matrix = new Matrix();
			matrix.postScale(x, y);
			return Bitmap.createBitmap(bmp, 0, 0, imageWidth,
					imageHeight, matrix, true);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// If open failed, in is null and the exception thrown here is swallowed.
				in.close();
			} catch (Exception e) {
			}
		}
	}

}
