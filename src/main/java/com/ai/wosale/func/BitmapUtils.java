/*
 * Downsamples an image file so its long side comes near a target length, writes it as JPEG to an
 * output path and returns those JPEG bytes in Base64.
 */
package com.ai.wosale.func;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sylaza.mobile.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {
    
    /**
     * 压缩图片，返回base64编码,并将压缩图片保存至imgOut路径
     * @param src 图片绝对路径
     * @param imgOut 压缩图片保存绝对路径
     * @param maxLength 压缩后长边的目标尺寸
     * @return base64编码
     */
    public static String compressBitmap(String src, String imgOut, int maxLength) {
        String returnStr = null;
        FileOutputStream fos=null;
        
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without allocating pixels, so the sample
        // size can be chosen before the real decode.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opt);
        float width = opt.outWidth;
        float height = opt.outHeight;
        
        // The target width keeps the aspect ratio. For 4000x3000 with maxLength 1000 it is 1000,
        // and for 3000x4000 it is 750; both give scale 4.
        float maxBitmapWidth = width > height ? maxLength : 
                           maxLength / height * width;
        float scale = width / maxBitmapWidth;  
        // Truncated to an int, so a scale of 2.7 samples by 2 and the long side can stay above
        // maxLength.
        opt.inSampleSize = (int) scale;
        opt.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src, opt);
        if (bitmap == null) {
            return returnStr;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The Base64 string is set only after the write succeeds, so a failed write returns null,
        // as does a failed decode above.
        try {
            fos = new FileOutputStream(new File(imgOut));
            byte[] b = baos.toByteArray();
            fos.write(b);
            fos.flush();
            returnStr=Base64.encode(b);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmap.recycle();
        }
        return returnStr;
    }

}
