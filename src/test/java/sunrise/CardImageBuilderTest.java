/*
 * Builds identity-card images and decodes a card photo. card() fills every text field and a
 * 1024-byte photo buffer. makeIDImage renders front and back images to files under the keys cardon
 * and cardoff and reports status 0, while a card without a photo gives status -1 and no data.
 * dealIDImageToByteArray turns a 1024-byte photo buffer into encoded image bytes that decode to
 * 102 by 126 pixels.
 */
package sunrise;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.result.CardImageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CardImageBuilderTest {
	static IdentityCardZ card() {
		IdentityCardZ c = new IdentityCardZ();
		c.name = "张三";
		c.sex = "男";
		c.ethnicity = "汉";
		c.birth = "19900102";
		c.address = "山西省太原市迎泽区迎泽大街一号院三单元";
		c.cardNo = "140101199001021234";
		c.authority = "太原市公安局";
		c.period = "20150101-20350101";
		c.avatar = new byte[1024];
		return c;
	}

	@Test
	public void makesFrontAndBackImagesFromTheAssets() {
		// A set-up activity supplies the context that makeIDImage renders with.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CardImageResult result = (CardImageResult) IDImageUtil.makeIDImage(activity, card());
		assertEquals(0, result.getStatus().getCode());
		assertTrue(((File) result.getData().get("cardon")).length() > 0);
		assertTrue(((File) result.getData().get("cardoff")).length() > 0);

		IdentityCardZ noPhoto = card();
		noPhoto.avatar = null;
		CardImageResult failed = (CardImageResult) IDImageUtil.makeIDImage(activity, noPhoto);
		assertEquals(-1, failed.getStatus().getCode());
		assertNull(failed.getData());
	}

	@Test
	public void decodesAWltPhotoToImageBytes() {
		byte[] wlt = new byte[1024];
		for (int i = 0; i < wlt.length; i++)
			wlt[i] = (byte) i;
		byte[] photo = IDImageUtil.dealIDImageToByteArray(wlt);
		assertNotNull(photo);
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(102, bitmap.getWidth());
		assertEquals(126, bitmap.getHeight());
	}
}
