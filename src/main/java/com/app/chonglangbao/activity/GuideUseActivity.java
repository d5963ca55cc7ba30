/*
 * First-run guide that lets the user pick between two images, "have card" and "have router",
 * before continuing. Picking one records an index, and next routes on it: 1 opens
 * GuideManualAddCardActivity in Manual mode, 2 opens NetStatusActvity. jump_over goes straight to
 * MainUI and closes the guide. One click listener serves all four views.
 */
package com.app.chonglangbao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.app.chonglangbao.MainUI;
import com.app.chonglangbao.R;

public class GuideUseActivity extends Activity implements View.OnClickListener {
    Button next,jump_over;
    ImageView ihavecard, ihaveroute;
    /**
     * Starts at 1, so pressing next without choosing opens the manual card-entry screen.
     */
    private int currentIndex = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_guide);
        initView();
        CLBApp.mActivities.add(this);
    }

    private void initView() {
        next = (Button) findViewById(R.id.next);
        jump_over = (Button)findViewById(R.id.jump_over);
        ihavecard = (ImageView) findViewById(R.id.ihavecard);
        ihaveroute = (ImageView) findViewById(R.id.ihaveroute);
        next.setOnClickListener(this);
        jump_over.setOnClickListener(this);
        ihavecard.setOnClickListener(this);
        ihaveroute.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                if (currentIndex == 2) {
                    Intent intent = new Intent(this, NetStatusActvity.class);
                    startActivity(intent);
                    // next does not call finish, so this guide stays on the back stack.
                    overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
                } else if (currentIndex == 1) {
                    Intent intent = new Intent(this, GuideManualAddCardActivity.class);
                    // Passes Manual through the "mode" extra so the add screen shows the number
                    // field and a confirm button.
                    intent.putExtra("mode", GuideManualAddCardActivity.Manual);
                    startActivity(intent);
                    overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
                }
                break;
            case R.id.jump_over:
                Intent intent = new Intent(this, MainUI.class);
                startActivity(intent);
                overridePendingTransition(R.anim.next_enter_anim, R.anim.next_exit_anim);
                finish();
                break;
            case R.id.ihavecard:
                ihavecard.setImageResource(R.mipmap.ihavecard_selected);
                ihaveroute.setImageResource(R.mipmap.ihaveroute_common);
                setCurDot(1);
                break;
            case R.id.ihaveroute:
                ihavecard.setImageResource(R.mipmap.ihavecard_common);
                ihaveroute.setImageResource(R.mipmap.ihaveroute_selected);
                setCurDot(2);
                break;
            default:
                // None of the four views wired in initView reach this branch. Any other view
                // routed here must carry an Integer tag.
                int position = (Integer) v.getTag();
                setCurDot(position);
                break;
        }
    }


    private void setCurDot(int positon) {
        currentIndex = positon;
    }
}
