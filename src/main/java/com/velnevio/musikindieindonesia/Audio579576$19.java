package com.velnevio.musikindieindonesia;

import android.widget.Toast;

final class Audio579576$19 implements Runnable
{
    final /* synthetic */ Audio579576 this$0;
    
    Audio579576$19(final Audio579576 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
