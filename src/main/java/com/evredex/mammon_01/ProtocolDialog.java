/*
 * Shows a dialog in the app theme whose text comes from R.string.notice. Tapping the btnKnow image
 * closes the dialog and checks MainActivity's chkBox, so acknowledging the notice this way also
 * ticks that box. The dialog keeps no state of its own.
 */
package com.evredex.mammon_01;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ProtocolDialog extends Dialog implements View.OnClickListener {

    public ProtocolDialog(Context context) {
        super(context, R.style.AppTheme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_protocol, null);

        setContentView(contentView);

        init(contentView);
    }

    private void init(View rootView) {
        TextView desc = rootView.findViewById(R.id.id_descText);
        desc.setText(R.string.notice);
        ImageView know = rootView.findViewById(R.id.btnKnow);
        know.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // btnKnow is the only view given this listener, but the id check keeps other views from
        // triggering it.
        if (view.getId() ==R.id.btnKnow){
            dismiss();
            MainActivity.getInstance().chkBox.setChecked(true);
        }
    }
}
