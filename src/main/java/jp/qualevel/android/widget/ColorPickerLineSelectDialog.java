/*
 * A dialog offering a choice of three line types as radio buttons, with OK and Cancel buttons.
 * Each button simply dismisses the dialog. The layout is built in code as a vertical stack: the
 * radio group on top and a horizontal button row below.
 */
package jp.qualevel.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ColorPickerLineSelectDialog extends Dialog {

    private Context mContext;

    public ColorPickerLineSelectDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RadioButton radioBlineA = new RadioButton(mContext);
        // Distinct ids 0, 1 and 2 let the RadioGroup tell the buttons apart, so checking one
        // unchecks the others.
        radioBlineA.setId(0);
        radioBlineA.setText("線種：1");

        RadioButton radioBlineB = new RadioButton(mContext);
        radioBlineB.setId(1);
        radioBlineB.setText("線種：2");
        RadioButton radioBlineC = new RadioButton(mContext);
        radioBlineC.setId(2);
        radioBlineC.setText("線種：3");


        // RadioGroup stacks its buttons vertically by default.
        RadioGroup radioGroup = new RadioGroup(mContext);
        radioGroup.addView(radioBlineA);
        radioGroup.addView(radioBlineB);
        radioGroup.addView(radioBlineC);

        /** OKボタン創造 **/
        Button okButton = new Button(mContext);
        // The label is padded with full-width spaces to widen the button.
        okButton.setText("　　OK　　");
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        /** Canselボタン創造 **/
        Button cancelButton = new Button(mContext);
        cancelButton.setText("　Cancel　");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout layoutButton = new LinearLayout(mContext);
        layoutButton.setOrientation(LinearLayout.HORIZONTAL);
        layoutButton.addView(okButton);
        layoutButton.addView(cancelButton);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(radioGroup);
        layout.addView(layoutButton);
        setContentView(layout);

        // Unlike the colour dialog, this one keeps its title bar, so the title is shown.
        setTitle("線の種類を選択");

    }

}
