/*
 * Exposes the IMeaService binder, so a bound client can run CryptoServiceNativeImpl.check with
 * this service's application context.
 */
package com.sybetra.mtp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MeaService extends Service {

    private final static String logTag = "MeaService";

    private final IMeaService.Stub binder = new IMeaService.Stub() {
        @Override
        public byte[] check() {
            try {
                return CryptoServiceNativeImpl.check(MeaService.this.getApplicationContext());
            } catch (final MeaCryptoException ex) {
                SdkLogger.log(logTag, ex);
                // A crypto failure is logged and returned as an empty array instead of being
                // thrown back through the binder.
                return new byte[0];
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
