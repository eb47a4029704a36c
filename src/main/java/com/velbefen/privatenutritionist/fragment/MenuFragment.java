/*
 * Builds the sliding menu: a single-choice list of titles from a string array, the avatar, and
 * login and register buttons shown only while no uid is stored. Clicks go to the hosting activity
 * through SLMenuListener, which onAttach takes from the activity, so the host must implement it.
 * The list and avatar views sit in static fields so other classes can reach the current menu's
 * views, and each onCreateView overwrites them.
 */
package com.velbefen.privatenutritionist.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.velbefen.privatenutritionist.PrivateNutritionistApplication;
import com.velbefen.privatenutritionist.R;

public class MenuFragment extends Fragment implements View.OnClickListener {

    public interface SLMenuListener {
        public void selectItem(int position, String title);

        public void doGotoLogin();

        public void doGotoRegister();

        public void doChangeAvatar();
    }

    public static ListView mDrawerList;
    public static ImageView cImageView;

    private SLMenuListener mListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the host does not implement
        // SLMenuListener.
        mListener = (SLMenuListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        PrivateNutritionistApplication app = PrivateNutritionistApplication.mApplication;

        final String[] titles = getResources().getStringArray(R.array.menu_titles);
        mDrawerList = (ListView) view.findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_list_item_activated_1, titles));
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter shows titles in array order, so a click's position indexes the same
                // array. For example, position 4 passes titles[4].
                mListener.selectItem(position, titles[position]);
            }
        });

        cImageView = (ImageView) view.findViewById(R.id.avatar);
        String localUrl = app.getStringValue("person_image_local_url");
        // An empty stored path means no avatar has been saved, so the image view keeps what the
        // layout gives it.
        if (!localUrl.equals("")) {
            cImageView.setImageBitmap(BitmapFactory.decodeFile(localUrl));
        }
        cImageView.setOnClickListener(this);

        // 未登录时显示登录、注册按钮
        int visibility = app.getStringValue("uid").equals("") ? View.VISIBLE : View.GONE;
        // Visibility is computed only when the view is created. After a login, the menu must be
        // rebuilt or refreshed by its host for the buttons to hide.
        view.findViewById(R.id.login).setVisibility(visibility);
        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.register).setVisibility(visibility);
        view.findViewById(R.id.register).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids other than these three are ignored.
        switch (v.getId()) {
        case R.id.avatar:
            mListener.doChangeAvatar();
            break;
        case R.id.login:
            mListener.doGotoLogin();
            break;
        case R.id.register:
            mListener.doGotoRegister();
            break;
        }
    }
}
