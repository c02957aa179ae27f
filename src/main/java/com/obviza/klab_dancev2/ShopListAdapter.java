/*
 * Binds a list of shop entries to rows that each carry a buy button and a download button, reading
 * every displayed value from DBHelper by the entry's id. The caller supplies the items, a row
 * layout, a click listener and flags for unlimited access and Korean text. getView then fills a
 * recycled or newly inflated row, sizes it from MainActivity's global height and width and the
 * screen size, loads a circular album image with Glide, shows up to five stars and sets the button
 * states from the free, bought, downloaded and unlimited values. Both buttons route through
 * onClick, which hands the id stored in the button's tag to the listener. The static
 * ShopActivity.mIsListTypePackage flag changes the row text and turns off download in package
 * lists.
 */
package com.obviza.klab_dancev2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.obviza.klab_dancev2.Common.CommonUtils;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.tsengvn.typekit.Typekit;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener itself so that one instance handles the clicks of every row's
 * buttons.
 */
public class ShopListAdapter extends BaseAdapter implements View.OnClickListener {

    int resourceId;
    Activity activityContext;
    Context context;
    LayoutInflater inflater = null;
    String TAG = "KLAB_ShopAdapter";
    /**
     * Cached size of m_oData, returned by getCount; only the constructor and setDataWithNewList
     * update it.
     */
    private int nListCnt = 0;
    /**
     * Only each entry's id is read from this list; titles, flags and stars come from db.
     */
    private ArrayList<ShopData> m_oData = null;
    private ListBtnClickListener listBtnClickListener;
    private Boolean mUnlimited, mMonthlyPlanAvailable;
    private int mCredit;
    private DBHelper db;
    private Boolean mIsKorean;


    /**
     * items must be non-null because its size is read at once. The Boolean flags are unboxed later
     * in getView, so a null unlimited or mIsKoreanT would throw there.
     */
    public ShopListAdapter(Activity activityContext, final Context c, int resourceId, ArrayList<ShopData> items, ListBtnClickListener listener, Boolean unlimited, Boolean mMonthlyPlan, int credit, DBHelper mdb, Boolean mIsKoreanT) {
        this.activityContext = activityContext;
        this.context = c;
        this.m_oData = items;
        nListCnt = m_oData.size();
        // Registers the same font asset as both the normal and the bold font on the shared Typekit
        // instance, and does so again on every construction.
        Typekit fontManager = Typekit.getInstance();
        fontManager.addNormal(Typekit.createFromAsset(activityContext, "typo_dodamb.ttf")); // 타이틀을 위한 폰트1
        fontManager.addBold(Typekit.createFromAsset(activityContext, "typo_dodamb.ttf")); //버튼 또는 텍스트를 위한 폰트2

        this.resourceId = resourceId;

        listBtnClickListener = listener;
        mUnlimited = unlimited;
        mMonthlyPlanAvailable = mMonthlyPlan;
        mCredit = credit;

        db = mdb;
        mIsKorean = mIsKoreanT;

    }

    @Override
    public int getCount() {
        Log.i(TAG, "[getCount] " + nListCnt);
        return nListCnt;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Sets every text, star visibility, button background, enabled state and buy-button visibility
     * on every path. Rows are recycled, so anything left unset would carry over from the entry the
     * view last showed.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final View convertView_fin;

        // With an empty list no row is bound and the incoming view is returned unchanged.
        if (!m_oData.isEmpty()) {

            // position indexes m_oData directly, so it must be below the current list size.
            int id=(m_oData.get(position).getId());
            String title, artist, duration, albumimg_url;
            boolean free, downloaded, bought;
            int star;

            // Chooses the Korean or the default title and artist columns; duration, star and the
            // flags use the same columns in both cases.
            if(mIsKorean)
            {
                title=db.getData(String.valueOf(id), "TITLE_KO");
                artist=db.getData(String.valueOf(id), "ARTIST_KO");
            }
            else
            {
                title=db.getData(String.valueOf(id), "TITLE");
                artist=db.getData(String.valueOf(id), "ARTIST");
            }

            duration=db.getData(String.valueOf(id), "DURATION");
            // A missing or non-numeric STAR value falls back to 0, which hides all five stars
            // below.
            try
            {
                star=Integer.parseInt(db.getData(String.valueOf(id), "STAR"));
            }
            catch(Exception e)
            {
                star=0;
                Log.e(TAG, "[getView] Exception: " + e.getMessage());
            }
            // Boolean.parseBoolean returns true only for "true" in any letter case, so null or any
            // other text reads as false; for example "1" does not mark an item free.
            free=Boolean.parseBoolean(db.getData(String.valueOf(id), "FREE"));
            downloaded=Boolean.parseBoolean(db.getData(String.valueOf(id), "DOWNLOAD"));
            bought=Boolean.parseBoolean(db.getData(String.valueOf(id), "BOUGHT"));
            albumimg_url = db.getData(String.valueOf(id), "ALBUMIMAGE_SERVER_PATH");


            Log.d(TAG, "[getView] GetView Position: " + position + ", Real ID: " + id);

            Context context = parent.getContext();

            // Inflates a new row only when no recycled view is offered; attachToRoot is false
            // because the list adds the row itself.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resourceId, parent, false);
            }
            convertView_fin = convertView;

            ImageView shopimage = convertView.findViewById(R.id.shopimage);
            TextView shoptitle = convertView.findViewById(R.id.shoptitle);
            TextView shopartist = convertView.findViewById(R.id.shopartist);
            TextView shopduration = convertView.findViewById(R.id.shopduration);
            ImageView shopstar1 = convertView.findViewById(R.id.shopstar1);
            ImageView shopstar2 = convertView.findViewById(R.id.shopstar2);
            ImageView shopstar3 = convertView.findViewById(R.id.shopstar3);
            ImageView shopstar4 = convertView.findViewById(R.id.shopstar4);
            ImageView shopstar5 = convertView.findViewById(R.id.shopstar5);

            LinearLayout listLinearLayout = convertView.findViewById(R.id.shoplistLL);
            ViewGroup.LayoutParams llParam = listLinearLayout.getLayoutParams();

            // The row is a quarter of MainActivity.mGlobalHeight tall, and the image area is that
            // quarter minus a two-hundredth of mGlobalWidth wide. With 1920 by 1080 the height is
            // 480 and the width is 480 - 5 = 475.
            llParam.height = MainActivity.mGlobalHeight / 4;
            listLinearLayout.setLayoutParams((llParam));

            RelativeLayout listRelativeLayout = convertView.findViewById(R.id.shoplistRL);
            ViewGroup.LayoutParams rlParam = listRelativeLayout.getLayoutParams();

            rlParam.width = (MainActivity.mGlobalHeight / 4) - (MainActivity.mGlobalWidth / 200);
            listRelativeLayout.setLayoutParams((rlParam));


            // Loads the album image from its server path, center-cropped and then cut to a circle,
            // and shows the app icon until the image arrives.
            DrawableRequestBuilder<String> mBuilder = Glide.with(context).load(albumimg_url);
            mBuilder.centerCrop();
            mBuilder.crossFade();
            mBuilder.placeholder(R.drawable.klab_icon_512);
            mBuilder.bitmapTransform(new jp.wasabeef.glide.transformations.CropCircleTransformation(this.context));
            mBuilder.into(shopimage);

            shoptitle.setSelected(true);

            // Package lists show the bare title and artist and no duration; other lists put each
            // value after its label string.
            if(ShopActivity.mIsListTypePackage)
            {
                shoptitle.setText(title);
                shopartist.setText(artist);
                shopduration.setText("");
            }
            else
            {
                shoptitle.setText(activityContext.getString(R.string.shoplistTitle) + " " + title);
                shopartist.setText(activityContext.getString(R.string.shoplistArtist) + " " + artist);
                shopduration.setText(activityContext.getString(R.string.shoplistDuration) + " " + duration);
            }


            Log.d(TAG, "[getView] Id: " + id + ", Title: " + title + ", Artist: " + artist
                    + ", Bought: " + db.getData(String.valueOf(id), "BOUGHT")
                    + ", Downloaded: " + db.getData(String.valueOf(id), "DOWNLOAD")
            );


            // Text auto-sizes between 10 and 20 in steps of 1, and the last argument 1 is
            // TypedValue.COMPLEX_UNIT_DIP. Both branches apply the same settings: through the
            // framework on Android O and later, and through TextViewCompat before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shoptitle.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);
                shopartist.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);
                shopduration.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, 1);

            }
            else
            {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(shoptitle, 10, 20, 1, 1);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(shopartist, 10, 20, 1, 1);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(shopduration, 10, 20, 1, 1);
            }


            // Drawables are set again on each bind, before visibility is chosen.
            shopstar1.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
            shopstar2.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
            shopstar3.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
            shopstar4.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
            shopstar5.setImageDrawable(context.getResources().getDrawable(R.drawable.star));

            // A star value from 1 to 5 shows that many stars from the left; for example 3 shows
            // stars 1 to 3 and hides 4 and 5. Any other value, including the 0 fallback, hides all
            // five.
            if(star == 1)
            {
                shopstar1.setVisibility(View.VISIBLE);
                shopstar2.setVisibility(View.GONE);
                shopstar3.setVisibility(View.GONE);
                shopstar4.setVisibility(View.GONE);
                shopstar5.setVisibility(View.GONE);
            }
            else if (star == 2)
            {
                shopstar1.setVisibility(View.VISIBLE);
                shopstar2.setVisibility(View.VISIBLE);
                shopstar3.setVisibility(View.GONE);
                shopstar4.setVisibility(View.GONE);
                shopstar5.setVisibility(View.GONE);
            }
            else if (star == 3)
            {
                shopstar1.setVisibility(View.VISIBLE);
                shopstar2.setVisibility(View.VISIBLE);
                shopstar3.setVisibility(View.VISIBLE);
                shopstar4.setVisibility(View.GONE);
                shopstar5.setVisibility(View.GONE);
            }
            else if (star == 4)
            {
                shopstar1.setVisibility(View.VISIBLE);
                shopstar2.setVisibility(View.VISIBLE);
                shopstar3.setVisibility(View.VISIBLE);
                shopstar4.setVisibility(View.VISIBLE);
                shopstar5.setVisibility(View.GONE);
            }
            else if (star == 5)
            {
                shopstar1.setVisibility(View.VISIBLE);
                shopstar2.setVisibility(View.VISIBLE);
                shopstar3.setVisibility(View.VISIBLE);
                shopstar4.setVisibility(View.VISIBLE);
                shopstar5.setVisibility(View.VISIBLE);
            }
            else
            {
                shopstar1.setVisibility(View.GONE);
                shopstar2.setVisibility(View.GONE);
                shopstar3.setVisibility(View.GONE);
                shopstar4.setVisibility(View.GONE);
                shopstar5.setVisibility(View.GONE);
            }

            //구매하기 버튼
            Button imgBtnBuy = (Button) convertView.findViewById(R.id.btnbuy);
            Button imgBtnDown = (Button) convertView.findViewById(R.id.btndown);


            // The tag holds the content id, not the list position; onClick casts it back to int
            // and passes it to the listener.
            imgBtnDown.setTag(id);
            imgBtnDown.setOnClickListener(this);
            imgBtnBuy.setTag(id);
            imgBtnBuy.setOnClickListener(this);

            Point screenSize = CommonUtils.screenSize(activityContext);

            LinearLayout.LayoutParams parambuy = (LinearLayout.LayoutParams)imgBtnBuy.getLayoutParams();
            // Button size comes from screenSize.y: at 1920, width 1920/15 = 128 and height
            // 1920/12 = 160.
            parambuy.width = (screenSize.y)/15;
            parambuy.height = (screenSize.y)/12;
            imgBtnBuy.setLayoutParams(parambuy);

            LinearLayout.LayoutParams paramdown = (LinearLayout.LayoutParams)imgBtnDown.getLayoutParams();
            paramdown.width = (screenSize.y)/15;
            paramdown.height = (screenSize.y)/12;
            imgBtnDown.setLayoutParams(paramdown);

            // Reset here because the owned-item branch below hides the buy button, and a recycled
            // row would otherwise stay hidden.
            imgBtnBuy.setText("");
            imgBtnBuy.setVisibility(View.VISIBLE);


            //무료 콘텐츠 - Download만 가능
            if(free)
            {
                // Free content: the buy button shows the free image and is disabled. Download
                // shows either the delete image or the download image, chosen by the downloaded
                // flag, and stays enabled.
                imgBtnBuy.setBackground(context.getResources().getDrawable(R.drawable.btn_buy_free));
                imgBtnBuy.setEnabled(false);

                if(downloaded)
                {
                    imgBtnDown.setBackground(context.getResources().getDrawable(R.drawable.btn_down_delete));
                }
                else
                {
                    imgBtnDown.setBackground(context.getResources().getDrawable(R.drawable.btn_down));
                }

                imgBtnDown.setEnabled(true);
            }
            //유료 콘텐츠 - 언리미티드가 아니고 구매하지 않은 경우 버튼 비활성화
            else if(!mUnlimited && !bought)
            {
                // Reached when the item is not free and neither mUnlimited nor bought is true;
                // both buttons show the null image and are disabled.
                imgBtnDown.setBackground(context.getResources().getDrawable(R.drawable.btn_down_null));
                imgBtnDown.setEnabled(false);

                imgBtnBuy.setBackground(context.getResources().getDrawable(R.drawable.btn_down_null));
                imgBtnBuy.setEnabled(false);
            }
            //유료 콘텐츠 - 구매 버튼을 숨기고 Download/Delete 표시 (패키지 목록은 다운로드 비활성화)
            else
            {
                // Reached when the item is not free and either mUnlimited or bought is true. The
                // buy button is hidden and download is set up as for free content.
                imgBtnBuy.setVisibility(View.GONE);

                if(downloaded)
                {
                    imgBtnDown.setBackground(context.getResources().getDrawable(R.drawable.btn_down_delete));
                }
                else
                {
                    imgBtnDown.setBackground(context.getResources().getDrawable(R.drawable.btn_down));
                }

                imgBtnDown.setEnabled(true);


                // In package lists this overrides the state just set, so download stays disabled
                // even for owned items.
                if(ShopActivity.mIsListTypePackage)
                {
                    imgBtnDown.setBackground(context.getResources().getDrawable(R.drawable.btn_down_null));
                    imgBtnDown.setEnabled(false);
                }
            }
        }
        else
        {
            convertView_fin = convertView;
        }


        return convertView_fin;
    }

    /**
     * Both cases make the same call; the listener tells the buttons apart by the second argument,
     * R.id.btnbuy or R.id.btndown. Clicks on any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "[onClick] v: " + v.getTag() + ", " + v.getId());
        switch (v.getId()) {
            case R.id.btnbuy: {
                Log.d(TAG, "[onClick] Buy Button Clicked");

                if (null != listBtnClickListener) {
                    listBtnClickListener.onListBtnClick((int) v.getTag(), v.getId());
                }
                break;
            }
            case R.id.btndown: {
                Log.d(TAG, "[onClick] Download Button Clicked");

                if (null != listBtnClickListener) {
                    listBtnClickListener.onListBtnClick((int) v.getTag(), v.getId());
                }
                break;
            }
        }
    }

    /**
     * Swaps in the new list and recomputes nListCnt, so getCount matches it; redrawing the list is
     * left to the caller.
     */
    public void setDataWithNewList(ArrayList<ShopData> items) {
        Log.i(TAG, "[setDataWithNewList] " + "Previous Size:" + m_oData.size() + ", New Data Size: " + items.size());
        m_oData = items;
        nListCnt = m_oData.size();
        Log.i(TAG, "[setDataWithNewList] " + "After Data Change Size:" + nListCnt);
    }

    public interface ListBtnClickListener {
        /**
         * The first argument receives the content id from the button's tag, and the second the
         * clicked button's view id.
         */
        void onListBtnClick(int position, int id);
    }
}
