package com.pelrivik.p2pcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Siaran sistem (mis. boot) → sinkronkan layanan siaga lewat
 * StandbyService.sync().
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent i) {
    StandbyService.sync(ctx);
  }
}
