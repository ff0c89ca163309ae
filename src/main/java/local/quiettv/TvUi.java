package local.quiettv;

import android.view.View;
import android.widget.Button;

final class TvUi {
  static void button(final Button b) {
    b.setTextColor(0xffedf3fc);
    b.setAllCaps(false); b.setTextSize(16); b.setPadding(20, 10, 20, 10);
    paint(b, false);
    b.setOnFocusChangeListener((v, hasFocus) -> paint(b, hasFocus));
  }

  private static void paint(View v, boolean focus) { v.setBackground(GlassStyle.card(22, focus)); }
}
