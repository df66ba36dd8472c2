/*
 * Plugin that launches the liveness check screen and returns its result to the WebView caller.
 * getLiveness stores the size limit and watermark text, then starts the screen. onActivityResult
 * turns the returned result, or a default failure, into data in which each image is Base64-encoded
 * twice: once only compressed, and once watermarked and compressed. Both image paths share the
 * fileSize and quality fields, so they follow the most recent getLiveness call.
 */
package com.ai.wosale.func;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.megvii.livenesslib.LivenessActivity;
import com.megvii.livenesslib.entitys.LivenessResult;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.util.MobileGraphics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

/**
 * 活体识别插件。
 */
public class LivingBodyRecognition extends Plugin {

	/**
	 * Request code that ties the started screen's result back to onActivityResult.
	 */
	private static final int PAGE_INTO_LIVENESS = 100;
	/** 对外输出文件大小，不大于size（kb）*/
	private int fileSize = 200;
	/** 图片水印文本 */
	private String watermarkStr = "";
	/** 对外输出图片质量：0-100*/
	private int quality = 80;

	public LivingBodyRecognition(IWadeMobile wademobile) {
		super(wademobile);
	}

	/**
	 * @param param 第0项为对外输出文件大小（kb），第1项为图片水印文本
	 */
	public void getLiveness(JSONArray param) throws Exception {
		// Both values stay in the fields for the image processing done when the result arrives.
		fileSize = param.getInt(0);
		watermarkStr = param.getString(1);
		Intent intent = new Intent(context, LivenessActivity.class);
		startActivityForResult(intent, PAGE_INTO_LIVENESS);
	}
	
	private IData getResultData(LivenessResult livenessResult) {
    	IData resultData = new DataMap();
        resultData.put("resultCode", livenessResult.resultCode);
        resultData.put("resultDesc", livenessResult.resultDesc);
        
        IData imagesData = new DataMap();
        IData imagesDataWater = new DataMap();
        if (livenessResult.imagesMap != null && livenessResult.imagesMap.size() > 0) {
            Iterator iter = livenessResult.imagesMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                // Each image key yields two outputs, one in imagesData and one in imagesDataWater,
                // under the same key as a string.
                byte[] val = (byte[]) livenessResult.imagesMap.get(key);
                String s = "";
                if (val != null) {
                    s = Base64.encodeToString(val,Base64.NO_WRAP);
                }
                imagesData.put("" + key, operImage(s));
                imagesDataWater.put("" + key, addWaterImage(s));
            }
        }
        resultData.put("imagesData", imagesData);
        resultData.put("imagesDataWater", imagesDataWater);
    	return resultData;
    }

	/**
     * 压缩图片，返回base64编码
     * @param imgStr
     * @return base64编码
     */
    private String operImage(String imgStr) {
        // Any failure, such as bytes that do not decode to a bitmap, is swallowed and the input
        // Base64 string is returned unchanged.
        try {
            byte[] bytes = Base64.decode(imgStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            imgStr = MobileGraphics.bitmapToString(MobileGraphics.compressImage(
                    bitmap, fileSize, quality));
            bitmap.recycle();
        } catch (Exception e) {
        }
        return imgStr;
    }
    
    /**
     * 对图片加水印并压缩
     * @param imgStr 图片base64编码
     * @return base64编码
     */
    private String addWaterImage(String imgStr) {
        try {
            // Same fallback as operImage: on any exception the input string comes back without a
            // watermark.
            byte[] bytes = Base64.decode(imgStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            bitmap = watermarkWithText(bitmap, watermarkStr);
            imgStr = MobileGraphics.bitmapToString(MobileGraphics.compressImage(
                    bitmap, fileSize, quality));
            bitmap.recycle();
        } catch (Exception e) {
        }
        return imgStr;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PAGE_INTO_LIVENESS) {
			// Starts as a failure with no images and is replaced only when the returned intent
			// carries a livenessResult extra.
			LivenessResult livenessResult = new LivenessResult("fail", "失败", new HashMap<String, byte[]>());

			if (data != null) {
				Serializable livenessSer = data.getSerializableExtra("livenessResult");
				if (livenessSer != null) {
					livenessResult = (LivenessResult) livenessSer;
				}
			}

			// 返回结果被WEBVIEW调用
			callback(getResultData(livenessResult).toString());
		}

	}
	
	public Bitmap watermarkWithText(Bitmap bitmap, String markText) {      
        int bitmapWidth = bitmap.getWidth();  
        int bitmapHeight = bitmap.getHeight();                         
        // Draws onto a new ARGB_8888 bitmap of the same size, leaving the source bitmap untouched.
        Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);      
        Canvas canvas = new Canvas(bmp);              
        //start draw source image 
        canvas.drawBitmap(bitmap, 0, 0, null);  
        if(!TextUtils.isEmpty(markText)) {
            int screenWidth = getScreenWidth();
            // Scales 16dp by image width over screen width so the text takes the same share of the
            // image as 16dp does of the screen. With density 3, a 1080px screen and a 640px image,
            // 48*640/1080 gives 28 in integer arithmetic.
            float textSize = dp2px(context, 16) * bitmapWidth / screenWidth;    
            TextPaint mPaint = new TextPaint();  
            Rect textBounds = new Rect();  
            mPaint.setTextSize(textSize);   
            mPaint.setShadowLayer(0.5f, 0, 1, Color.WHITE);  
            mPaint.setAntiAlias(true);  
            mPaint.getTextBounds(markText, 0, markText.length(), textBounds);  
            mPaint.setColor(Color.WHITE);  
            // Wraps the text to the image width minus one text size and centres each line.
            StaticLayout layout = new StaticLayout(markText, 0, markText.length(), mPaint,  
                    (int)(bitmapWidth - textSize), Layout.Alignment.ALIGN_CENTER,  
                    1.0F, 0.5f, true);     
            // The left margin is 8dp scaled the same way (14 in the example above), and the text
            // starts at four fifths of the image height.
            float textX = dp2px(context, 8) * bitmapWidth / screenWidth;
            float textY = bitmapHeight * 4 / 5;
            canvas.translate(textX, textY);
            layout.draw(canvas);  
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);                                              
        canvas.restore(); 
        return bmp;  
    }
	
	/** 获得屏幕宽度 */
	private int getScreenWidth(){  
	    DisplayMetrics dm = new DisplayMetrics();  
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
	    wm.getDefaultDisplay().getMetrics(dm);  
	    return dm.widthPixels;  
	}
	
	/** 依屏幕分辨率将dp转成px */
	private int dp2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Adding 0.5 before the cast rounds to the nearest pixel; 5dp at density 1.5 gives 7.5,
        // which becomes 8.
        return (int)(dpValue * scale + 0.5f);  
    }
	
	
}
