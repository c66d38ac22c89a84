/*
 * Custom view plus static helpers for timed lyrics. parse turns an lrc file into lines sorted by
 * start time, and lineAt finds the last line that has started at a given time; CoverFragment also
 * uses both. setLrcPath loads a file, and updateTime moves the current line as playback advances.
 * onDraw draws the lines around the vertical centre, with the current line larger and white.
 * currentLine and nextTime are shared by updateTime and setNextTime so that no recompute happens
 * until the next line is due.
 */
package com.evletix.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词视图: 读取 lrc 文件, 按播放时间高亮当前行并居中显示
 */
public class LrcView extends View {
    /**
     * Matches one [mm:ss] tag with an optional .xx or :xx fraction, for example [01:02.5].
     */
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

    /**
     * 一行歌词及其开始时间(毫秒)
     */
    public static final class LrcLine {
        public final int time;
        public final String text;

        LrcLine(int time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    public List<LrcLine> lrcList;
    private int currentLine;
    private int nextTime;
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Vertical spacing between drawn lines: 30dp converted to pixels.
     */
    private final float lineHeight;

    public LrcView(Context context) {
        this(context, null);
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        normalPaint.setTextSize(15 * density);
        normalPaint.setColor(Color.LTGRAY);
        normalPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(17 * density);
        currentPaint.setColor(Color.WHITE);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        lineHeight = 30 * density;
    }

    /**
     * 读取 lrc 文件, 按时间排好; 文件不存在或读不出时返回空列表
     */
    public static List<LrcLine> parse(String lrcPath) {
        List<LrcLine> lines = new ArrayList<LrcLine>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(lrcPath), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIME.matcher(line);
                int end = 0;
                List<Integer> times = new ArrayList<Integer>();
                // Only tags chained from the start of the line count. For "[00:01][00:05]hi", both
                // tags give times and the text is "hi"; a tag placed after the text stays in the
                // text.
                while (m.find() && m.start() == end) {
                    // The fraction is padded or cut to three digits and read as milliseconds: ".5"
                    // gives 500, ".25" gives 250, ".123" gives 123.
                    int ms = m.group(3) == null ? 0 : Integer.parseInt((m.group(3) + "00").substring(0, 3));
                    // Example: [01:02.5] gives (60+2)*1000+500 = 62500 ms.
                    times.add((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000 + ms);
                    end = m.end();
                }
                // A line without tags still gets here, but with times empty it adds nothing.
                String text = line.substring(end).trim();
                for (Integer t : times) {
                    int i = lines.size();
                    // Insertion from the end keeps the list sorted. Equal times stop the scan, so
                    // a new line goes after existing ones and file order is kept for ties.
                    while (i > 0 && lines.get(i - 1).time > t) {
                        i--;
                    }
                    lines.add(i, new LrcLine(t, text));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines;
    }

    /**
     * 当前时间所在的行, 没有时为 -1
     */
    public static int lineAt(List<LrcLine> lines, int timeMs) {
        int index = -1;
        // Linear scan over sorted lines that stops at the first line starting after timeMs. For
        // times 0, 5000, 9000 and timeMs 6000 the result is 1; a null list, or a time before the
        // first line, gives -1.
        for (int i = 0; lines != null && i < lines.size() && lines.get(i).time <= timeMs; i++) {
            index = i;
        }
        return index;
    }

    public void setLrcPath(String lrcPath) {
        lrcList = parse(lrcPath);
        currentLine = 0;
        nextTime = 0;
        invalidate();
    }

    /**
     * 设下一次换行的时间; 拖动进度后传 0, 下次 updateTime 即重新定位
     */
    public void setNextTime(int nextTime) {
        this.nextTime = nextTime;
    }

    public void updateTime(int timeMs) {
        if (lrcList == null || lrcList.isEmpty()) {
            return;
        }
        // Recompute when the next line is due, after setNextTime(0), when currentLine is out of
        // range, or when time jumped back before the current line after a seek.
        if (timeMs >= nextTime || nextTime == 0 || currentLine >= lrcList.size() || timeMs < lrcList.get(currentLine).time) {
            // Clamps -1 to 0, so the first line stays highlighted before it starts.
            currentLine = Math.max(lineAt(lrcList, timeMs), 0);
            // On the last line, nextTime becomes Integer.MAX_VALUE, so nothing is recomputed until
            // a backward jump or setNextTime(0).
            nextTime = currentLine + 1 < lrcList.size() ? lrcList.get(currentLine + 1).time : Integer.MAX_VALUE;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lrcList == null || lrcList.isEmpty()) {
            return;
        }
        float x = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < lrcList.size(); i++) {
            // Each line is offset from the centre by its distance to currentLine, which keeps the
            // current line in the middle.
            float y = centerY + (i - currentLine) * lineHeight;
            // Skips lines outside the view; the extra lineHeight at the bottom keeps a partly
            // visible last line.
            if (y < 0 || y > getHeight() + lineHeight) {
                continue;
            }
            canvas.drawText(lrcList.get(i).text, x, y, i == currentLine ? currentPaint : normalPaint);
        }
    }
}
