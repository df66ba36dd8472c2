/*
 * Reads an identity card through SYDnfcReaderHelper from an NFC-B tag discovery intent, with
 * ShadowNfcTech serving the card and a local DecodeServer decoding it, and checks how PacketCodec
 * encodes an absent device id. The read test enables NFC on an activity, turns on the helper's NFC
 * messages, checks that only a tech-discovered intent is accepted, then reads the card and checks
 * its fields, the session key as dn and the progress steps posted to the handler. The second test
 * shows that "0", "" and null as device id produce identical packets.
 */
package com.pelvobex.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.NfcBReader;
import com.pelvobex.protocol.PacketCodec;
import com.pelvobex.testing.DecodeServer;
import com.pelvobex.testing.RealTimeClock;
import com.pelvobex.testing.ShadowNfcTech;
import com.pelvobex.testing.SydReaderDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeClock.class, ShadowNfcTech.class}, instrumentedPackages = "app.framing")
public class SYDnfcReaderHelperTest {

    @Test
    public void readsCardOverNfcB() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // getDefaultAdapter needs the NFC feature declared on the package manager before its
        // shadow can be enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        byte[] photo = new byte[1024];
        // One non-zero byte so the photo is not all zeros.
        photo[5] = 9;
        ShadowNfcTech.card = ShadowNfcTech.idCard(SydReaderDevice.cardText("王五", "1", "02", "20000229", "呼和浩特市新城区",
                "150102200002290011", "呼和浩特市公安局", "20180301", "20280301"), photo);
        List<Integer> progress = new ArrayList<>();
        // Records arg1 of every message the helper posts, whatever its what.
        Handler handler = new Handler(Looper.getMainLooper(), m -> progress.add(m.arg1));

        SYDnfcReaderHelper helper = new SYDnfcReaderHelper(handler, activity);
        assertTrue(helper.EnableSystemNFCMessage());
        Bundle extras = new Bundle();
        // NfcB reads these two extras from the tag when it is built, so the mock tag must carry
        // them for NFC_B.
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // isNFC rejects an NDEF-discovered intent even with the same tag and accepts the
        // tech-discovered one.
        assertFalse(helper.isNFC(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)));
        assertTrue(helper.isNFC(intent));

        try (DecodeServer server = new DecodeServer()) {
            helper.setTheServer("127.0.0.1", server.port());
            IdentityCardZ card = helper.readCardWithIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
            assertEquals("王五", card.name);
            assertEquals("蒙族", card.ethnicity);
            assertEquals("2000年02月29日", card.birth);
            assertEquals("150102200002290011", card.cardNo);
            // dn carries the static NfcBReader.sessionKey.
            assertEquals(NfcBReader.sessionKey, card.dn);
            // Here 82 is present and the whole sequence must match in order.
            assertEquals(List.of(8, 15, 41, 82, 95), progress);
        }
    }

    @Test
    public void packetWithoutDeviceIdCarriesZeroId() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] zeroId = new byte[256], emptyId = new byte[256], noId = new byte[256];
        // "0", an empty string and null as device id all give the same length and the same bytes,
        // so a missing id is encoded like "0".
        int n = PacketCodec.encodePacket(data, 8, "0", zeroId, "0102", true);
        assertEquals(n, PacketCodec.encodePacket(data, 8, "", emptyId, "0102", true));
        assertArrayEquals(Arrays.copyOf(zeroId, n), Arrays.copyOf(emptyId, n));
        assertEquals(n, PacketCodec.encodePacket(data, 8, null, noId, "0102", true));
        assertArrayEquals(Arrays.copyOf(zeroId, n), Arrays.copyOf(noId, n));
    }
}
