/*
 * Builds a focusable card with a header, three metric cells (sleep, steps, resting heart rate) and
 * a two-line tip, then fills them from an assessment JSON object in render(). Each render clears
 * the cells to a dash, keeps the newest row of each recognised metric, and takes the tip from the
 * last HealthAdvice line. All sizes pass through dp() or text(), so the scale factor and the
 * screen density apply to every measurement.
 */
package local.quiettv;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecoveryPanel extends LinearLayout {
    /**
     * Cell order is fixed as 0 sleep, 1 steps, 2 resting heart rate, and the slot numbers chosen
     * in render() must match it.
     */
    final float scale; final boolean ru; final TextView[] values=new TextView[3];
    final TextView tip; final int fg=0xfff0f1f3, muted=0xffabb1b9;
    public RecoveryPanel(Context context,float scale,boolean ru){super(context);this.scale=scale;this.ru=ru;
        setOrientation(VERTICAL);setPadding(dp(19),dp(15),dp(19),dp(14));setBackground(GlassStyle.card(dp(22),false));
        LinearLayout head=new LinearLayout(context);head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView heart=new ImageView(context);heart.setImageDrawable(GlassStyle.app("Health"));
        head.addView(heart,new LayoutParams(dp(28),dp(28)));
        TextView title=text(ru?"ЗДОРОВЬЕ И ВОССТАНОВЛЕНИЕ":"HEALTH & RECOVERY",10,muted);title.setPadding(dp(10),0,0,0);
        head.addView(title,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));head.addView(text("›",23,muted));addView(head);
        LinearLayout grid=new LinearLayout(context);String[] labels=ru?new String[]{"СОН","ШАГИ","ПУЛЬС ПОКОЯ"}:new String[]{"SLEEP","STEPS","RESTING HR"};
        for(int i=0;i<3;i++){LinearLayout cell=new LinearLayout(context);cell.setOrientation(VERTICAL);cell.setPadding(0,dp(10),dp(5),dp(5));
            cell.addView(text(labels[i],9,muted));values[i]=text("—",19,fg);cell.addView(values[i]);grid.addView(cell,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));}
        addView(grid);tip=text("",11,muted);tip.setMaxLines(2);tip.setEllipsize(TextUtils.TruncateAt.END);tip.setPadding(0,dp(6),0,0);addView(tip);
        // Swaps the card drawable on focus changes, so a D-pad user can see which card is
        // selected.
        setFocusable(true);setClickable(true);setOnFocusChangeListener((v,has)->setBackground(GlassStyle.card(dp(22),has)));}
    /**
     * dp() multiplies by both the caller's scale and the screen density and then rounds, so dp(22)
     * at scale 1 and density 2 gives 44 px; text() scales only the sp size, because TextView
     * applies density itself.
     */
    int dp(float v){return Math.round(v*scale*getResources().getDisplayMetrics().density);} TextView text(String t,int sp,int c){TextView v=new TextView(getContext());v.setText(t);v.setTextSize(sp*scale);v.setTextColor(c);return v;}
    /**
     * Resetting first means a metric missing from this assessment shows a dash instead of a value
     * left over from an earlier call.
     */
    public void render(JSONObject assessment){for(TextView v:values)v.setText("—");
        if(assessment==null){tip.setText(ru?"Подключить Apple Health → персональная сводка и следующий шаг":"Connect Apple Health → your daily summary and next step");return;}
        JSONArray metrics=assessment.optJSONArray("metrics");
        // Only three metric names map to a slot; other names and non-object entries are skipped,
        // and if a name repeats, the later entry wins the cell.
        if(metrics!=null)for(int i=0;i<metrics.length();i++){JSONObject metric=metrics.optJSONObject(i);if(metric==null)continue;int slot=metric.optString("name").equals("sleep_analysis")?0:metric.optString("name").equals("step_count")?1:metric.optString("name").equals("resting_heart_rate")?2:-1;
            // The newest row is the one whose "date" string sorts highest by compareTo; on a tie
            // the first row stays, and a missing date reads as an empty string, which sorts
            // lowest.
            if(slot<0)continue;JSONArray rows=metric.optJSONArray("data");JSONObject latest=null;for(int j=0;rows!=null&&j<rows.length();j++){JSONObject row=rows.optJSONObject(j);if(row!=null&&(latest==null||row.optString("date").compareTo(latest.optString("date"))>0))latest=row;}
            // Sleep reads "totalSleep" and the other cells read "qty"; NaN, infinite or negative
            // values leave the dash. For example, 7.46 becomes "7.5 h", 12345 steps become
            // "12,345", and 58 becomes "58 bpm".
            if(latest!=null){double value=latest.optDouble(slot==0?"totalSleep":"qty",Double.NaN);if(Double.isFinite(value)&&value>=0)values[slot].setText(slot==0?String.format(Locale.ROOT,"%.1f %s",value,ru?"ч":"h"):String.format(Locale.ROOT,"%,.0f%s",value,slot==2?" bpm":""));}}
        // The tip is the last advice line with everything up to and including its first ". "
        // removed, so "Sleep. Go to bed earlier" shows "Go to bed earlier"; advice is built for
        // today's date in the configured SunTimes zone.
        List<String> advice=HealthAdvice.build(assessment,ru,LocalDate.now(SunTimes.ZONE));String text=advice.isEmpty()?(ru?"Открыть показатели и данные синхронизации →":"Open measurements and sync details →"):advice.get(advice.size()-1);int dot=text.indexOf(". ");tip.setText(dot>=0?text.substring(dot+2):text);
    }}
