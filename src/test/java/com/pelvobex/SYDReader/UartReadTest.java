/*
 * Runs SYDReaderHelper's card read over a UART pass-through whose send hands each command to a
 * SydReaderDevice and queues the reply frames for recvServer. setUp builds the card, creates the
 * helper on the main looper and sets method 3; each read test then installs a DeviceUart, points
 * the helper at a local DecodeServer and calls readCard. A pass-through whose openDevice returns
 * false must make readCard fail with -1 and an error text. The last test checks that Interface's
 * static semaphore holds exactly one permit after a waiting acquire is interrupted.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import com.pelvobex.testing.DecodeServer;
import com.pelvobex.testing.RealTimeClock;
import com.pelvobex.testing.SydReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeClock.class, instrumentedPackages = "app.framing")
public class UartReadTest {

    /** The caller's part: a UART pass-through to the reader, here wired to the device stand-in. */
    static class DeviceUart extends UartCominicat {
        final SydReaderDevice device;
        /**
         * Reply frames waiting for recvServer, filled by send.
         */
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        boolean open = true;
        /**
         * Kept here as well as in the superclass so send can notify it for each frame.
         */
        ReceiveCallback listener;

        DeviceUart(SydReaderDevice device) {
            this.device = device;
        }

        @Override
        public boolean openDevice() {
            return open;
        }

        @Override
        public void setmListener(ReceiveCallback listener) {
            super.setmListener(listener);
            this.listener = listener;
        }

        @Override
        public boolean send(byte[] data, int offset, int length) {
            // The device answers the whole command at once, and the reply may hold several records
            // back to back.
            byte[] r = device.answer(Arrays.copyOfRange(data, offset, offset + length), length);
            for (int i = 0; i < r.length; ) {
                // Each record is an 8-byte prefix plus a frame whose bytes 1 and 2 hold a
                // little-endian payload length; the frame is len + 4 bytes, so len 6 gives a
                // 10-byte frame in an 18-byte record.
                int len = (r[i + 9] & 0xFF) | (r[i + 10] & 0xFF) << 8;
                byte[] f = Arrays.copyOfRange(r, i + 8, i + len + 12);
                i += len + 12;
                if (f[7] == 6 && f[8] == 3) continue; // the reader's close event, as the Bluetooth link drops it
                frames.add(f);
                // The listener is notified only after the frame is queued, so a read made in
                // response finds it.
                if (listener != null) listener.OnRecUsbData();
            }
            return true;
        }

        @Override
        public int recvServer(byte[] data, int overtime) {
            try {
                // Waits up to overtime milliseconds; a timeout or an interrupt returns 0 bytes,
                // and data must hold the whole frame or arraycopy throws.
                byte[] f = frames.poll(overtime, TimeUnit.MILLISECONDS);
                if (f == null) return 0;
                System.arraycopy(f, 0, data, 0, f.length);
                return f.length;
            } catch (InterruptedException e) {
                return 0;
            }
        }
    }

    SydReaderDevice device;
    SYDReaderHelper helper;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device = new SydReaderDevice(SydReaderDevice.cardText("李四", "2", "01", "19851231", "上海市黄浦区人民大道200号",
                "310101198512310025", "上海市公安局", "20150601", "长期"), new byte[1024]);
        helper = new SYDReaderHelper(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        // Both read tests use method 3 together with the UART given through setUartCominicat.
        helper.setmGetIdInfoMethod(3);
    }

    @Test
    public void readsCardOverUart() throws Exception {
        DeviceUart uart = new DeviceUart(device);
        helper.setUartCominicat(uart);
        try (DecodeServer server = new DecodeServer()) {
            helper.setTheServer("127.0.0.1", server.port());
            IdentityCardZ card = helper.readCard();
            // The error message is the assert's failure text, so a non-zero status shows the
            // helper's reason.
            assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
            assertEquals("李四", card.name);
            assertEquals("女", card.sex);
            // The period joins the dotted start date and the end text with a hyphen; an end text
            // that is not a date is kept as is.
            assertEquals("2015.06.01-长期", card.period);
        }
        // The handshake still returns 1 after the server has been closed.
        assertEquals(1, helper.Mini_handshake_mid());
    }

    @Test
    public void closedPassThroughIsReported() throws Exception {
        DeviceUart uart = new DeviceUart(device);
        uart.open = false;
        helper.setUartCominicat(uart);
        try (DecodeServer server = new DecodeServer()) {
            helper.setTheServer("127.0.0.1", server.port());
            assertEquals(-1, helper.readCard().getStatusCode());
            // An unopenable pass-through gives status -1 and this error text.
            assertEquals("串口透传打开失败", helper.getErrMessage());
        }
    }

    @Test
    public void interruptedWaitKeepsOnePermit() throws Exception {
        // A fresh one-permit semaphore replaces the static one so earlier tests can't leave extra
        // permits behind.
        Interface.sInvoking = new Semaphore(1);
        assertTrue(Interface.acquire());
        AtomicBoolean waited = new AtomicBoolean(true);
        Thread waiter = new Thread(() -> waited.set(Interface.acquire()));
        waiter.start();
        // Polls up to a second until the waiter is blocked on the semaphore, then interrupts it.
        for (int i = 0; i < 100 && !Interface.sInvoking.hasQueuedThreads(); i++) Thread.sleep(10);
        waiter.interrupt();
        waiter.join(2000);
        // An interrupted acquire returns false.
        assertFalse(waited.get());
        Interface.release();
        // Exactly one permit is back after release: the interrupted wait neither took nor added
        // one.
        assertTrue(Interface.tryAcquire());
        assertFalse(Interface.tryAcquire());
        Interface.release();
    }
}
