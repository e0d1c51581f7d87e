/*
 * Turns finger strokes on an embedded drawing pad into handwriting-recognition candidates and
 * forwards the user's choices. PaintView's touch handler draws each stroke and appends every
 * sample to four parallel lists holding x, y, time offset and stroke number. When a finger lifts,
 * requestApi serialises all strokes since the last reset as ink, posts them with the current
 * language code, and fills up to three candidate buttons from the reply. Tapping a candidate, back
 * or space reports to the OnHandWriteListener and then refreshView clears the ink, lists and
 * candidates; close only reports, and clear only resets.
 */
package com.jalnotia.englishlistening.awabetranslate.handwrite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.jalnotia.englishlistening.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandWriteView extends RelativeLayout {
    public final static int BUTTON_BACK = 1;
    public final static int BUTTON_CLOSE = 2;
    public final static int BUTTON_SPACE = 3;

    private OnHandWriteListener onHandWriteListener;
    /**
     * Static, so setting it through any instance changes the code used by all of them; it starts
     * as "en".
     */
    public static String LANGUAGE_CODE = "en";

    @BindView(R.id.drawing_layout)
    LinearLayout layoutDrawing;

    @BindView(R.id.btn_result_a)
    TextView result1;
    @BindView(R.id.btn_result_b)
    TextView result2;
    @BindView(R.id.btn_result_c)
    TextView result3;

    @BindView(R.id.view1)
    View view1;
    @BindView(R.id.view2)
    View view2;
    @BindView(R.id.view3)
    View view3;

    @BindView(R.id.handwriting_layout)
    LinearLayout layoutHandWriting;

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.btn_clear)
    ImageButton btnClear;
    @BindView(R.id.btn_close)
    ImageButton btnClose;
    @BindView(R.id.btn_space)
    ImageButton btnSpance;

    /**
     * Parallel lists: index i in each describes the same sample, and arrayPoint holds the stroke
     * number that groups samples into strokes.
     */
    ArrayList<Float> arrayX;
    ArrayList<Float> arrayY;
    ArrayList<Integer> arrayTime;
    ArrayList<Integer> arrayPoint;
    /**
     * Zero means no sample has been taken since the last reset; otherwise it holds the uptime of
     * the first sample.
     */
    Long time = 0l;
    /**
     * Number given to the current stroke; it is raised when the finger lifts.
     */
    int pointIndex = 0;

    private Paint strokePaint;

    /**
     * Set from the pad's size in onSizeChanged and sent as the writing area of each request.
     */
    int writingWidth, writingHeight;

    PaintView paintView;

    public HandWriteView(Context context) {
        super(context);
        initView(context);
    }

    public HandWriteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HandWriteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public HandWriteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view first, so ButterKnife can find the bound ids inside
        // it.
        inflater.inflate(R.layout.jalnotia_trans_handwriteview, this, true);
        ButterKnife.bind(this);

        arrayX = new ArrayList<Float>();
        arrayY = new ArrayList<Float>();
        arrayTime = new ArrayList<Integer>();
        arrayPoint = new ArrayList<Integer>();

        pointIndex = 0;
        paintView = new PaintView(HandWriteView.this, context);
        // The pad fills the drawing container and is the only source of samples.
        layoutDrawing.addView(paintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initPaint();

    }

    public void setLanguageCode(String languageCode) {
        LANGUAGE_CODE = languageCode;
    }

    private void initPaint() {

        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(4f);
    }

    /**
     * Sends every sample since the last reset, one array per stroke. Two samples (10,20) at 0 ms
     * and (12,25) at 16 ms in one stroke give [[[10.0,12.0],[20.0,25.0],[0,16]]].
     */
    private void requestApi() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int start = 0;
        // Groups consecutive samples that share a stroke number. For example, arrayPoint [0,0,1]
        // gives the groups [0,2) and [2,3).
        while (start < arrayPoint.size()) {
            int end = start;
            while (end < arrayPoint.size() && arrayPoint.get(end).equals(arrayPoint.get(start)))
                end++;
            builder.append("[[");
            for (int i = start; i < end; i++) {
                builder.append(arrayX.get(i) + ",");
            }
            // Each group holds at least one sample, so this removes only the trailing comma after
            // the last value.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("],");

            builder.append("[");
            for (int i = start; i < end; i++) {
                builder.append(arrayY.get(i) + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append("],");

            builder.append("[");
            for (int i = start; i < end; i++) {
                builder.append(arrayTime.get(i) + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append("]],");
            start = end;
        }
        // Drops the comma that follows the last stroke.
        builder.deleteCharAt(builder.length() - 1);
        builder.append("]");
        JSONObject jsonObject = null;

        try {
            // Asks for at most seven results for this ink and these area dimensions.
            jsonObject = new JSONObject("{\"options\":\"enable_pre_space\",\"requests\":[{\"max_num_results\":7,\"writing_guide\":{\"writing_area_width\":" + writingWidth + ",\"writing_area_height\":" + writingHeight + "},\"ink\":" + builder.toString() + "}]}");
            // The language code forms the start of the itc parameter; with "en" it reads
            // en-t-i0-handwrit.
            AndroidNetworking.post("http://inputtools.google.com/request?itc=" + LANGUAGE_CODE + "-t-i0-handwrit&app=translate")
                    .addJSONObjectBody(jsonObject)
                    .addHeaders("Content-type", "application/json")
                    .setTag("test")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {
                        @Override
                        public void onResponse(JSONArray response) {

                            JSONArray jsonArray = response;

                            try {
                                // Candidates sit at response[1][0][1]. If that path is missing,
                                // no candidates are used.
                                jsonArray = response.getJSONArray(1).getJSONArray(0).getJSONArray(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                jsonArray = new JSONArray();
                            }


                            // Each slot has its own try, so with fewer than three candidates the
                            // slots that have one are filled and the rest are cleared.
                            try {
                                // An empty first slot keeps its button visible with no text, while
                                // empty second and third slots are hidden, the same states
                                // refreshView leaves.
                                showResponse(result1, view1, jsonArray.getString(0));
                            } catch (Exception ignored) {
                                result1.setText("");
                                view1.setVisibility(View.GONE);
                            }
                            try {
                                showResponse(result2, view2, jsonArray.getString(1));
                            } catch (Exception ignored) {
                                result2.setVisibility(View.GONE);
                                view2.setVisibility(View.GONE);
                            }
                            try {
                                showResponse(result3, view3, jsonArray.getString(2));
                            } catch (Exception ignored) {
                                result3.setVisibility(View.GONE);
                                view3.setVisibility(View.GONE);
                            }

                        }

                        // A failed request leaves the current candidates on screen unchanged.
                        @Override
                        public void onError(ANError anError) {


                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null TextView leaves both views untouched; the divider is shown only alongside text.
     */
    private void showResponse(TextView txtView, @Nullable View vir, String text) {
        if (txtView != null) {
            txtView.setText(text);
            txtView.setVisibility(View.VISIBLE);

            if (vir != null)
                vir.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Reports the candidate's text, then resets so the next word starts from an empty pad and a
     * fresh time base.
     */
    @OnClick(R.id.btn_result_a)
    protected void result1Click() {
        if (onHandWriteListener != null)
            onHandWriteListener.onClickResults(result1.getText().toString());
        refreshView();
    }

    @OnClick(R.id.btn_result_b)
    protected void result2Click() {
        if (onHandWriteListener != null)
            onHandWriteListener.onClickResults(result2.getText().toString());
        refreshView();
    }

    @OnClick(R.id.btn_result_c)
    protected void result3Click() {
        if (onHandWriteListener != null)
            onHandWriteListener.onClickResults(result3.getText().toString());
        refreshView();
    }

    @OnClick(R.id.btn_back)
    protected void onBackClick() {
        if (onHandWriteListener != null)
            onHandWriteListener.onButtonClicked(BUTTON_BACK);
        refreshView();
    }

    /**
     * Closing does not reset the pad or the samples.
     */
    @OnClick(R.id.btn_close)
    protected void onCloseClick() {
        if (onHandWriteListener != null)
            onHandWriteListener.onButtonClicked(BUTTON_CLOSE);
    }

    @OnClick(R.id.btn_clear)
    protected void onClearClick() {
        refreshView();
    }

    @OnClick(R.id.btn_space)
    protected void onSpaceClick() {
        if (onHandWriteListener != null)
            onHandWriteListener.onButtonClicked(BUTTON_SPACE);
        refreshView();
    }

    private void refreshView() {
        // The first result button stays visible but is emptied, while the other two are hidden.
        result1.setText("");
        result2.setVisibility(View.GONE);
        result3.setVisibility(View.GONE);

        view1.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
        view3.setVisibility(View.GONE);

        paintView.onDestroyPaint();
        // With time back at zero, the next first sample becomes offset zero, and stroke numbering
        // restarts at zero.
        time = 0l;
        arrayX = new ArrayList<Float>();
        arrayY = new ArrayList<Float>();
        arrayPoint = new ArrayList<Integer>();
        arrayTime = new ArrayList<Integer>();
        pointIndex = 0;
    }

    public void setOnHandWriteListener(OnHandWriteListener onHandWriteListener) {
        this.onHandWriteListener = onHandWriteListener;
    }

    /**
     * Drawing surface that records samples into the enclosing view's lists and draws the strokes
     * made since the last reset.
     */
    class PaintView extends View {
        private Bitmap bitmap;
        private Canvas canvas;
        private Path path = new Path();
        /**
         * Every entry refers to the same Path and the same stroke Paint, so the last entry holds
         * the whole ink.
         */
        private ArrayList<MyPaint> myPaints = new ArrayList<>();

        final HandWriteView handWriteView;


        public PaintView(HandWriteView handWriteView, Context context) {
            super(context);
            this.handWriteView = handWriteView;
            this.setBackgroundColor(Color.WHITE);
        }

        public void onDestroyPaint() {
            myPaints.clear();
            path.reset();
            invalidate();
        }


        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            // Only the last entry is drawn, and because all entries share one Path, that single
            // call shows every stroke.
            if (myPaints.size() > 0)
                canvas.drawPath(myPaints.get(myPaints.size() - 1).getPath(), myPaints.get(myPaints.size() - 1).getPaint());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            writingWidth = w;
            writingHeight = h;
            // An off-screen bitmap sized to the pad; onTouchEvent draws the path into it through
            // this canvas.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A new entry is made for each event but is kept only for move events.
            MyPaint myPaint = new MyPaint();
            canvas.drawPath(path, strokePaint);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Moving to the point and drawing a line to that same point lets a tap without
                // movement still leave a round-capped dot.
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());

                // Offsets count elapsed time in ms since the first sample.
                if (time == 0l)
                    time = SystemClock.uptimeMillis();

                arrayX.add(event.getX());
                arrayY.add(event.getY());
                // Offsets are elapsed milliseconds: a first touch at uptime 5000 sets the base and
                // stores 0, and a move at 5016 stores 16.
                arrayTime.add((int) (SystemClock.uptimeMillis() - time));
                arrayPoint.add(pointIndex);

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());


                arrayX.add(event.getX());
                arrayY.add(event.getY());
                arrayTime.add((int) (SystemClock.uptimeMillis() - time));
                arrayPoint.add(pointIndex);

                myPaint.setPath(path);
                myPaint.setPaint(strokePaint);
                myPaints.add(myPaint);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The stroke number is raised before the request, so the next stroke gets a new
                // group; each request resends every stroke since the last reset, not just this
                // one.
                pointIndex++;
                requestApi();
            }
            invalidate();
            // Returning true claims the gesture, so the move and up events that follow are
            // delivered here.
            return true;
        }
    }
}
