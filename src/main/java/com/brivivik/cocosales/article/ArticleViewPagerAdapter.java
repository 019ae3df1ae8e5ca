package com.brivivik.cocosales.article;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivivik.cocosales.customer.CustomerNewOrderFragment;
import com.brivivik.cocosales.customer.CustomerPreviousOrderListFragment;
import com.brivivik.cocosales.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Creates the views depending on whether ArticleListFragment is in a flat ui (smartphones)
 * or a master-detail ui (tablets)
 */
public class ArticleViewPagerAdapter extends FragmentPagerAdapter {

    WeakReference<Context> ctx;
    boolean hasSoloBarrido;

    /**
     * hasSoloBarrido decides whether the article list tab is left out.
     */
    public ArticleViewPagerAdapter(FragmentManager fragmentManager, WeakReference<Context> ctx, boolean hasSoloBarrido) {
        super(fragmentManager);
        this.ctx = ctx;
        this.hasSoloBarrido = hasSoloBarrido;
    }

    @Override
    public Fragment getItem(int position) {
        // Phone layout: 0 previous orders, 1 article list, 2 new order. With hasSoloBarrido, 1 is
        // the new order and there is no 2.
        if (position == 0) {
            return new CustomerPreviousOrderListFragment();
        } else if (position == 1) {
            if (hasSoloBarrido) {
                return new CustomerNewOrderFragment();
            }
            else {
                return new ArticleListFragment();
            }
        } else if (position == 2) {
           return new CustomerNewOrderFragment();
        } else {
            // getCount keeps positions within 0 to 2, so this branch is not reached through the
            // pager.
            return null;
        }
    }

    @Override
    public int getCount() {
        // Tablets show one page fewer than phones: 1 or 2 instead of 2 or 3.
        if (Utils.isTablet(ctx)) {
            // if isTablet, we show barrido at 0 and the list of articles at 1
            if (hasSoloBarrido) { //If SoloBarrido, we aren't in tabs anymore, just show barrido
                return 1;
            } else {
                return 2;
            }
        } else {
            if (hasSoloBarrido) {
                return 2;
            } else {
                return 3;
            }
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same position layout as getItem; any other position gives null.
        String title = null;
        // if isPhone, we show barrido at 0, list of items at 1 and current order at 2
        // if isTablet, we show barrido at 0 and the list of articles at 1

        if (position == 0) {
            title = "Barrido";
        } else {
            if (position == 1)  {
                if (!hasSoloBarrido) {
                    title = "Articulos";
                } else {
                    title = "L\u00edneas";
                }
            } else {
                if (position == 2) {
                    title = "L\u00edneas";
                }
            }
        }

        return title;
    }
}
