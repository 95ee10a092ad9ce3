/*
 * Single-line text view that stays hidden until startScroll, then slides its text from right to
 * left with a linear Scroller and repeats without end. startScroll measures the text, sets the
 * scroll distance and duration, and uses ready to refuse new starts. The view runs computeScroll
 * while drawing; once the scroller has finished, computeScroll calls restartScroll. restartScroll
 * moves the start point one view width to the left of the content, so every later pass enters from
 * the right edge. isFocused always answers true.
 */
package waon.app;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * スクロールテキストビュー
 *
 */
public class ScrollingTextView extends TextView {

    /** スクローラ **/
    private Scroller scroller;

    /** スクロールスピード **/
    private int speedRate = 3;

    /** スクロール開始座標X **/
    private int scrollStartX = 0;

    /** スクロール開始／停止制御フラグ **/
    private boolean ready = true;

    /**
     * コンストラクタ(プログラム上で使用)
     */
    public ScrollingTextView(Context context) {
        this(context, null);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * コンストラクタ(レイアウト上で使用)
     */
    public ScrollingTextView(Context context, AttributeSet attr) {
        this(context, attr, android.R.attr.textViewStyle);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * コンストラクタ(レイアウト上で使用：スタイル変更可能)
     */
    public ScrollingTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.setSingleLine();
        this.setEllipsize(null);
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * ビューサイズとテキストサイズを加味して表示文字列の横方向サイズを計測します
     * setText()実行後に実行してください
     */
    private int measureTextWidth() {
        TextPaint paint = this.getPaint();
        Rect rect = new Rect();

        String target = this.getText().toString();
        paint.getTextBounds(target, 0, target.length(), rect);
        return rect.width() + this.getWidth();
    }

    /**
     * スクロール実行
     */
    public void startScroll() {
        // スクロール完了前なら新たに処理を受付ない
        if (!this.ready) return;
        // 横方向スクロールを有効化
        this.setHorizontallyScrolling(true);
        // コンテキストとインターポレータをセット
        Context context = this.getContext();
        LinearInterpolator interpolator = new LinearInterpolator();
        this.scroller = new Scroller(context, interpolator);
        this.setScroller(this.scroller);

        int scroll_startX = this.scrollStartX;                              // スクロール開始X座標 1ターン目(0)・2ターン目以降(-ビュー幅)
        // Works out to text width minus start X. For 400 px of text in a 300 px view, the first
        // pass runs 400 px from 0. Later passes run 700 px from -300, so the text enters fully
        // from the right and leaves fully on the left.
        int scroll_distX = this.measureTextWidth() - (this.getWidth() + scroll_startX); // スクロール距離
        int scroll_distY = 0;                                               // スクロール距離 Y方向には不要
        // Duration in ms at speedRate × 0.01 px per ms. 400 px at the default rate of 3 gives 400
        // / 0.03 ≈ 13333 ms, and a larger rate is faster.
        int scroll_time = new Double(scroll_distX / (speedRate * 0.01)).intValue();
        this.setVisibility(View.VISIBLE);                                   // 描画可能

        this.scroller.startScroll(scroll_startX, 0, scroll_distX, scroll_distY, scroll_time);
        this.ready = false;                             // スクロール完了まで受付停止
    }

    /**
     * スクロールリスタート
     * computeScroll から呼ばれる
     */
    public void restartScroll() {
        // The width is read at restart time, so a view whose size has changed starts its next pass
        // from its new width.
        this.scrollStartX = this.getWidth() * -1;       // スクロール開始X座標マイナス値固定(文字数に依らない)
        this.ready = true;                              // 処理停止解除
        this.startScroll();
    }

    /**
     * スクロールイベント
     * スクロールが終わった時に再スクロール
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        // 未構築は何もしない
        if (this.scroller == null) return;

        // スクローラが終了し、受付停止中ならリスタート
        if ((this.scroller.isFinished() && !this.ready)) {
            this.restartScroll();
        }
    }

    /**
     * TextViewのフォーカスメソッドをオーバライド
     * ・常にフォーカス状態とする
     */
    @Override
    public boolean isFocused() {
        // Together with the empty onFocusChanged, this makes every focus check on the view see it
        // as focused, whatever its real focus state is.
        return true;
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // 何もしない(=いつでもフォーカス状態にする)
    }

    public int getSpeedRate() {
        return this.speedRate;
    }
    public void setSpeedRate(int speedRate) {
        // no plus num -> no change
        if (speedRate > 0) {
            // Keeping the rate positive keeps the duration division in startScroll positive and
            // finite.
            this.speedRate = speedRate;
        }
    }
}
