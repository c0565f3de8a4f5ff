package com.newline.KohinoorCredit;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric's connection throws on releaseInterface before any claimInterface; a real connection
 * answers false there. The SDK releases before it claims, so tests use this.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowClaimedUsbConnection extends ShadowUsbDeviceConnection {
    /**
     * Kept per connection. A release while nothing is claimed answers false without reaching the
     * parent shadow.
     */
    private boolean claimed;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = true;
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        if (!claimed) {
            return false;
        }
        // A second release after one claim also answers false.
        claimed = false;
        return super.releaseInterface(intf);
    }
}
