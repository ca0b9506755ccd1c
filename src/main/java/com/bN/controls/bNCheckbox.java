/*
 * A compound checkbox control that inflates R.layout.fragment_checkbox into itself and reads the
 * text, description, font sizes and initial state from XML attributes. Taps on the inner layoutChk
 * row toggle it. The checked state lives in the view's own selected flag rather than in a field:
 * setChecked writes that flag together with the check icon, and isChecked reads it back. A
 * listener set through setOnCheckedListener runs after each toggle, so it already sees the new
 * state.
 */
package com.bN.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iesse.APeMobile.R;

public class bNCheckbox extends LinearLayout
{

    private ImageView m_check;
    private TextView m_text, m_desc;

    private View m_checkbox;

    /**
     * Optional; while it is null, a tap only toggles the state.
     */
    private OnClickListener m_callback = null;

    public bNCheckbox(final Context context__, AttributeSet attrs__)
    {

        super(context__, attrs__);

        LayoutInflater inflater = (LayoutInflater) context__.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.fragment_checkbox, this);

        m_check = findViewById(R.id.check);
        m_text = findViewById(R.id.tfTitle);
        m_desc = findViewById(R.id.desc);

        TypedArray attributes__ = context__.obtainStyledAttributes(attrs__, R.styleable.bNCheckbox);

        int count = attributes__.getIndexCount();

        // These defaults apply when an attribute is absent. The 18 is in pixels, because
        // getDimensionPixelSize returns pixels and the sizes are applied as COMPLEX_UNIT_PX below.
        String szText = "";
        String szDesc = "";
        boolean bChecked = false;
        int iTextSize = 18;
        int iDescSize = 18;

        for (int i = 0; i < count; ++i)
        {

            int attr__ = attributes__.getIndex(i);

            switch (attr__)
            {

                case R.styleable.bNCheckbox_checked:

                    bChecked = attributes__.getBoolean(attr__, false);
                    break;

                case R.styleable.bNCheckbox_text:

                    szText = attributes__.getString(attr__);
                    break;

                case R.styleable.bNCheckbox_desc:

                    szDesc = attributes__.getString(attr__);
                    break;

                case R.styleable.bNCheckbox_textSize:

                    iTextSize = attributes__.getDimensionPixelSize(attr__, 18);
                    break;

                case R.styleable.bNCheckbox_descSize:

                    iDescSize = attributes__.getDimensionPixelSize(attr__, 18);
                    break;

            }

        }

        // All attribute values have already been copied into locals, so the array can be recycled
        // before they are applied.
        attributes__.recycle();

        m_check.setVisibility(VISIBLE);
        setChecked(bChecked);

        m_text.setText(szText);
        m_desc.setText(szDesc);

        m_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
        m_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, iDescSize);

        // An empty description collapses its row with GONE so it takes no space; with only the
        // text attribute set, just the title line shows.
        if (szDesc.isEmpty())

            m_desc.setVisibility(GONE);

        else

            m_desc.setVisibility(VISIBLE);

        LinearLayout chk = findViewById(R.id.layoutChk);

        chk.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Flips the selected flag, so a tap on an unchecked box shows ic_check, and
                // isChecked() is already true when the callback runs.
                setChecked(!isSelected());

                if (m_callback != null)

                    m_callback.onClick(v);

            }

        });

    }

    @Override
    public void setEnabled(boolean enable)
    {

        super.setEnabled(enable);

        if (enable && isEnabled())
        {


        }
        else if (!enable && isEnabled())
        {


        }

    }

    public boolean isChecked()
    {

        return isSelected();

    }

    /**
     * The icon and the selected flag are set together, which keeps the drawable and isChecked() in
     * step.
     */
    public void setChecked(boolean checked)
    {

        if (!checked)
        {

            m_check.setImageResource(R.drawable.ic_uncheck);
            setSelected(false);

        }
        else
        {

            m_check.setImageResource(R.drawable.ic_check);
            setSelected(true);

        }

    }

    /**
     * Replaces any earlier listener; the View handed to it is the tapped layoutChk row, not this
     * control.
     */
    public void setOnCheckedListener(OnClickListener callback__)
    {

        m_callback = callback__;

    }

}
