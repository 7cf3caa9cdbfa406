package com.priratra.djtiktok.offline;

import android.widget.Toast;

final class Audioplayer_1598773912_f4a627b9e4$19
  implements Runnable
{
  final AudioplayerActivity this$0;

  Audioplayer_1598773912_f4a627b9e4$19(AudioplayerActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
