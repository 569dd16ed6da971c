/*
 * Decides whether a view is really visible and how much of it shows. isViewOnScreen is a yes/no
 * gate: the view is shown, the screen is on, the device is unlocked, the window is visible, and no
 * view from it up to the root is fully transparent. getVisibleFraction takes the view's global
 * visible rect. Unless told the view is in the current window, it also walks up the ancestors, and
 * at each level computeVisibleRect trims the rect by any sibling drawn above. It then divides what
 * remains by the view's full size. Views in exclViews never count as covering.
 */
package com.elvovia.ad.internal.view;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import java.util.Set;

public final class ViewVisibility {

    /**
     * 画面表示中かを判定する
     */
    public static boolean isViewOnScreen(final Context context, final View view) {

        // Check whether the view is set to be shown
        if (! view.isShown()) {
            return false;
        }

        // Check whether the screen is on or the device is locked
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        // Check whether enclosing window is not shown
        if (view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }

        // Check whether the view and its parent views are not transparent
        View childView = view;
        // Alpha is checked one view at a time and never multiplied, so a view at 0.5 under a
        // parent at 0.5 still passes. The walk ends at the first parent that is not a View, which
        // is the window root.
        while (childView != null) {
            if (childView.getAlpha() <= 0) {
                return false;
            }
            final ViewParent parentView = childView.getParent();
            if (parentView instanceof View) {
                childView = (View)parentView;
            } else {
                break;
            }
        }

        return true;
    }

    private static float getViewZ(@NonNull final View v) {
        // Before Lollipop every view reports 0, so overlap is decided only by child order in
        // computeVisibleRect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0.0f;
        }
        return v.getZ();
    }

    private static int getArea(@NonNull final Rect rect) {
        // The (0,0,0,0) rect has area 0, which the strip selection below uses as its "no strip"
        // value.
        return (rect.bottom - rect.top) * (rect.right - rect.left);
    }

    /**
     * Shrinks viewRect by the siblings of view that draw over it, keeping only the largest
     * uncovered strip each time, so the result is a single rectangle and may undercount an
     * L-shaped visible area.
     */
    private static Rect computeVisibleRect(@NonNull final Rect viewRect,
                                           @NonNull final View view,
                                           @NonNull final Set<View> exclViews) {

        Rect ret = viewRect;

        // 直属の親Viewを取得する
        ViewParent parentView = view.getParent();

        // If there is no ViewGroup parent, or the parent is listed in exclViews, there are no
        // siblings to test at this level and the rect passes through unchanged.
        if (parentView == null) {
            return ret;
        }
        if (! (parentView instanceof ViewGroup)) {
            return ret;
        } else {
            if (exclViews.contains(parentView)) {
                return ret;
            }
        }
        ViewGroup pViewGroup = (ViewGroup)parentView;

        // Stays true until view itself is reached in child order, marking siblings that come
        // earlier and draw beneath it.
        boolean hidden = true;
        for (int i = 0; i < pViewGroup.getChildCount(); i++) {

            final View tmpView = pViewGroup.getChildAt(i);
            if (tmpView == view) {
                hidden = false;
                continue;
            }

            // 表示されていないViewは無視。
            if (!tmpView.isShown()) {
                continue;
            }

            // 透明は無視。
            if (tmpView.getAlpha() <= 0) {
                continue;
            }

            // Z値を比較
            if (getViewZ(view) > getViewZ(tmpView)) {
                // A sibling with lower Z draws beneath view whatever its child position, so it
                // cannot cover it.
                continue;
            }
            // Equal Z: earlier children draw under view, later ones draw over it.
            if ((getViewZ(view) == getViewZ(tmpView)) && (hidden)) {
                // 同じZ値で自身より前にある子Viewは下に描画されるのでスキップ
                continue;
            }

            // 除外するViewがいるかチェック
            if (exclViews.contains(tmpView)) {
                continue;
            }

            // Rectの比較
            Rect tmpViewRect = new Rect();
            // Only siblings with some on-screen part are tested, and they must overlap ret with
            // positive area; rects that merely share an edge count as apart.
            if (tmpView.getGlobalVisibleRect(tmpViewRect)) {
                if (( ret.right <= tmpViewRect.left )
                        || (ret.bottom <= tmpViewRect.top)
                        || (tmpViewRect.right <= ret.left)
                        || (tmpViewRect.bottom <= ret.top)
                        ) {
                    // 重なっていないならスキップ
                    continue;
                }

                // Of the strips of ret lying left of, right of, below and above the sibling, the
                // largest by area wins. Example: ret (0,0,100,100) and sibling (60,0,100,30) give
                // a left strip (0,0,60,100) of 6000 and a bottom strip (0,30,100,100) of 7000,
                // with no right or top strip, so ret becomes (0,30,100,100). A sibling covering
                // ret entirely leaves every strip empty, so ret becomes (0,0,0,0).
                Rect rectL = new Rect(0,0,0,0);
                if (ret.left < tmpViewRect.left) {
                    rectL = new Rect(ret.left, ret.top, tmpViewRect.left, ret.bottom);
                }
                Rect rectR = new Rect(0,0,0,0);
                if (tmpViewRect.right < ret.right) {
                    rectR = new Rect(tmpViewRect.right, ret.top, ret.right, ret.bottom);
                    if (getArea(rectL) < getArea(rectR)) {
                        rectL = rectR;
                    }
                }
                Rect rectB = new Rect(0,0,0,0);
                if (tmpViewRect.bottom < ret.bottom) {
                    rectB = new Rect(ret.left, tmpViewRect.bottom, ret.right, ret.bottom);
                    if (getArea(rectL) < getArea(rectB)) {
                        rectL = rectB;
                    }
                }
                Rect rectT = new Rect(0,0,0,0);
                if (ret.top < tmpViewRect.top) {
                    rectT = new Rect(ret.left, ret.top, ret.right, tmpViewRect.top);
                    if (getArea(rectL) < getArea(rectT)) {
                        rectL = rectT;
                    }
                }

                ret = rectL;
            }
        }

        return ret;
    }

    /**
     * 自身の可視領域がどの程度含まれているかを判定する
     */
    public static double getVisibleFraction(@NonNull final View view,
                                            final boolean isCurrentWindow,
                                            @NonNull final Set<View> exclViews) {

        // 自身の面積を取得
        int areaMy = view.getWidth() * view.getHeight();

        // 可視Rectを取得
        Rect visibleRect = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen, which gives a
        // fraction of 0.
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return 0;
        }

        // When isCurrentWindow is true, only clipping by ancestors and the screen counts and
        // sibling overlap is not checked.
        if (! isCurrentWindow) {

            // 親Viewを辿りながら、他のViewとの重なりを除いた可視領域に絞り込む。
            View now = view;
            while (now != null) {

                // Each level trims the rect by the siblings of now inside its parent, so covering
                // views at every depth are removed.
                visibleRect = new Rect(computeVisibleRect(visibleRect, now, exclViews));

                final ViewParent parentView = now.getParent();
                if (parentView instanceof View) {
                    now = (View)parentView;
                } else {
                    break;
                }
            }
        }

        int areaVisible = getArea(visibleRect);
        // Example: a 100x100 view left with a 100x70 visible rect gives 7000 / 10000 = 0.7.
        return (double)areaVisible / (double)areaMy;
    }
}
