/*
 * Renders the front and back of an identity card by drawing the card's fields onto the template
 * images on.jpg and off.jpg from the app assets. generate first copies the card into fields with
 * loadFields, then draws each side, saves both as JPEG files in a temp folder on external storage
 * and wraps the two files in a CardImageResult. The draw methods read only those fields, so they
 * depend on loadFields having run. Most failures inside generate come back as status -1 rather
 * than as an exception.
 */
package sunrise;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import com.renletro.util.StringUtil;
import com.renletro.result.CardImageResult;
import com.renletro.result.ResultStatus;
import com.renletro.log.Logger;
import com.renletro.icardreader.model.IdentityCardZ;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CardImageBuilder
{
  private Activity activity;
  private String name;
  private String sex;
  private String ethnicity;
  private String birth;
  private String address;
  private String cardNo;
  private String authority;
  private String periodStart;
  private String periodEnd;
  /**
   * Raw photo bytes; IDImageUtil.dealIDImage converts exactly 1024 bytes through a file round trip
   * and decodes other lengths as an ordinary image.
   */
  private byte[] avatar;

  public CardImageBuilder(Activity activity)
  {
    this.activity = activity;
  }

  private Bitmap drawFrontSide()
    throws Exception
  {
    // Decoded bitmaps are immutable, and a Canvas needs a mutable bitmap, so the template is
    // copied as mutable ARGB_8888.
    Bitmap target = BitmapFactory.decodeStream(this.activity.getResources().getAssets().open("on.jpg")).copy(Bitmap.Config.ARGB_8888, true);
    Bitmap PhotoBitmap = IDImageUtil.dealIDImage(this.avatar);
  
    Canvas canvas = new Canvas(target);
    Paint paint = new Paint();
    float x = 160.0F;
    float sizeName = 43.0F;
    float sizeText = 34.0F;
    // The text column starts at x = 187 (160 + 27); the name baseline is y = 119 (76 + 43).
    x += 27.0F;
    float y1 = 76.0F;
    y1 += 43.0F;
    paint.setTextSize(sizeName);
    canvas.drawText(this.name, x, y1, paint);

    // Sex is drawn at y = 193 and ethnicity on the same baseline at x = 375.
    y1 += 74.0F;
    paint.setTextSize(sizeText);
    canvas.drawText(this.sex, x, y1, paint);

    x = 160.0F + 215.0F;
    canvas.drawText(this.ethnicity, x, y1, paint);

    x = 160.0F;

    int l = this.address.length();
    // Address is wrapped into lines of 11 characters, up to three. A 30-character address draws
    // characters 0–10 at y 340 (193 + 147), 11–21 at 388 (193 + 195) and the rest at 428.
    if (l > 22) {
      canvas.drawText(this.address.substring(0, 11), x + 27.0F, y1 + 147.0F, paint);
      y1 += 195.0F;

      canvas.drawText(this.address.substring(11, 22), x + 27.0F, y1, paint);
      y1 += 40.0F;
      canvas.drawText(this.address.substring(22), x + 27.0F, y1, paint);
    }
    else if (l > 11) {
      canvas.drawText(this.address.substring(0, 11), x + 27.0F, y1 + 147.0F, paint);
      y1 += 195.0F;
      canvas.drawText(this.address.substring(11), x + 27.0F, y1, paint);
    }
    else {
      canvas.drawText(this.address, x + 27.0F, y1 + 147.0F, paint);
    }

    
    String year;
    String month;
    String day;
    // Birth date source: an empty birth takes YYYYMMDD from cardNo characters 6–13, so cardNo
    // needs at least 14 characters. An 8-character birth such as "19900102" splits into 1990, 01,
    // 02. A birth with 年 is split at 年, 月 and 日, and any other form falls back to cardNo.
    if (StringUtil.isEmpty(this.birth)) {
      year = this.cardNo.substring(6, 10);
      month = this.cardNo.substring(10, 12);
      day = this.cardNo.substring(12, 14);
    }
    else
    {
      if (this.birth.length() == 8) {
        year = this.birth.substring(0, 4);
        month = this.birth.substring(4, 6);
        day = this.birth.substring(6);
      }
      else {
        // When 年 is present, 月 and 日 must follow it; otherwise indexOf returns -1 and substring
        // throws.
        if (this.birth.indexOf("年") != -1) {
          year = this.birth.substring(0, this.birth.indexOf("年"));
          month = this.birth.substring(this.birth.indexOf("年") + 1, this.birth.indexOf("月"));
          day = this.birth.substring(this.birth.indexOf("月") + 1, this.birth.indexOf("日"));
        }
        else {
          year = this.cardNo.substring(6, 10);
          month = this.cardNo.substring(10, 12);
          day = this.cardNo.substring(12, 14);
        }
      }
    }

    sizeName = 37.0F;
    paint.setTextSize(sizeName);
    y1 = 76.0F;
    x = 160.0F;
    x += 27.0F;
    // The date line sits at y = 266, with the year at x 187, the month at 330 and the day at 415.
    y1 += 190.0F;

    canvas.drawText(year, x, y1, paint);

    x += 143.0F;
    canvas.drawText(month, x, y1, paint);

    x += 85.0F;
    canvas.drawText(day, x, y1, paint);

    x = 160.0F;

    sizeName = 45.0F;
    paint.setTextSize(sizeName);
    // The card number is drawn larger at x = 330, y = 525 (266 + 259).
    x += 170.0F;
    y1 += 259.0F;
    canvas.drawText(this.cardNo, x, y1, paint);

    x = 160.0F;
    y1 = 76.0F;
    x += 440.0F;
    y1 += 9.0F;
    int preWidth = 290;
    int preHeight = 356;
    int realWidth = 870;
    int realHeight = 1068;

    Matrix mm = new Matrix();
    mm.setScale(x, y1, preWidth, preHeight);
    // The top-left 290×356 region of the photo is drawn stretched into an 870×1068 box whose
    // corner is at (600, 85), a threefold enlargement on each axis.
    Rect src = new Rect(0, 0, preWidth, preHeight);
    Rect dst = new Rect((int)x, (int)y1, realWidth + (int)x, realHeight + (int)y1);
    canvas.drawBitmap(PhotoBitmap, src, dst, null);

    return target;
  }

  private Bitmap drawBackSide()
    throws Exception
  {
    // Back side: authority at (405, 457) and the validity range 73 pixels lower.
    Bitmap source = BitmapFactory.decodeStream(this.activity.getResources().getAssets().open("off.jpg")).copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(source);
    Paint paint = new Paint();

    float x = 160.0F;
    float sizeName = 33.0F;
    float sizeText = 32.0F;
    x += 245.0F;
    float y1 = 76.0F + 381.0F;
    paint.setTextSize(sizeName);
    canvas.drawText(this.authority, x, y1, paint);

    y1 += 73.0F;

    // Reformats 8-character dates, so "20200101" becomes "2020.01.01". The fields are overwritten
    // in place, and a second call leaves the 10-character values as they are.
    this.periodStart = (this.periodStart.length() == 8 ? this.periodStart.substring(0, 4) + "." + this.periodStart.substring(4, 6) + "." + this.periodStart.substring(6) : this.periodStart);

    this.periodEnd = (this.periodEnd.length() == 8 ? this.periodEnd.substring(0, 4) + "." + this.periodEnd.substring(4, 6) + "." + this.periodEnd.substring(6) : this.periodEnd);

    paint.setTextSize(sizeText);
    canvas.drawText(this.periodStart + "-" + this.periodEnd, x, y1, paint);

    return source;
  }

  /**
   * period is read as "YYYYMMDD?YYYYMMDD": characters 0–7 become the start, character 8 is skipped
   * and 9–16 become the end. A period shorter than 17 characters throws
   * StringIndexOutOfBoundsException; this runs before generate's try, so that exception reaches
   * the caller.
   */
  private void loadFields(IdentityCardZ card)
  {
    this.name = card.name;
    this.sex = card.sex;
    this.ethnicity = card.ethnicity;
    this.birth = card.birth;
    this.address = card.address;
    this.cardNo = card.cardNo;
    this.authority = card.authority;
    this.periodStart = card.period.substring(0, 8);
    this.periodEnd = card.period.substring(9, 17);

    this.avatar = card.avatar;
  }

  /**
   * On success, returns status 0 with a map from "cardon" and "cardoff" to the saved files. Any
   * exception inside the try gives status -1, its message and a null map.
   */
  public Object generate(IdentityCardZ card) {
    loadFields(card);
    Map map = new HashMap();
    CardImageResult result = null;
    try {
      // The file names are fixed, so each call overwrites the previous on.jpg and off.jpg in this
      // folder.
      File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/");
      if (!path.exists()) {
        path.mkdirs();
      }
      File frontFile = new File(path, "on.jpg");
      Bitmap front = drawFrontSide();
      try {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(frontFile));
        front.compress(Bitmap.CompressFormat.JPEG,100, bos);
        bos.flush();
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
        // Rethrowing after printing sends the failure to the outer catch, which turns it into
        // status -1.
        throw e;
      }

      File backFile = new File(path, "off.jpg");
      // The back is drawn only after the front is saved, so a failure here leaves on.jpg written
      // while the result reports an error.
      Bitmap back = drawBackSide();
      try {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(backFile));
        back.compress(Bitmap.CompressFormat.JPEG,100, bos);
        bos.flush();
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }

      map.put("cardon", frontFile);
      map.put("cardoff", backFile);
      result = new CardImageResult(new ResultStatus(0, "生成成功"), map);
    } catch (Exception e) {
      Logger.log("身份证照片生成报错===========================================", e);
      result = new CardImageResult(new ResultStatus(-1, "错误：" + e.getMessage()), null);
    }
    return result;
  }
}
