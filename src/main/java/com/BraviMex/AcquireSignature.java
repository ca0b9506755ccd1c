/*
 * Shows a signing pad above a name field and two buttons, all built in code without a layout
 * resource. Touches on the pad grow one Path, which is drawn on screen. On confirm, the same Path
 * is drawn again on a white bitmap and compressed to PNG. "Cancella" only empties the pad.
 * "Conferma" hands the PNG and the trimmed name to the shared application object and then closes
 * the activity.
 */
package com.BraviMex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

/**
 * The customer signs with a finger and the signer's name is typed. "Conferma" stores the PNG of
 * the signature in app.mSign and the name in app.mSignName, then returns RESULT_OK with the
 * caller's extras (e.g. "printNum") plus "status" = "done". Back returns RESULT_CANCELED with no
 * data.
 */
public class AcquireSignature extends AppCompatActivity
{
   /**
    * The signature goes back through this shared object, not through the result Intent, which
    * carries only the caller's extras and "status".
    */
   private final APeApplication app = APeApplication.get();

   private SignatureView mSignature;
   private EditText mName;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle("Firma");
         actionBar.setSubtitle("cliente");
      }

      // The same value pads all four sides of the root layout.
      int pad = app.convertDpToPixel(12);

      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setPadding(pad, pad, pad, pad);

      // The second argument becomes the paint's stroke width inside SignatureView.
      mSignature = new SignatureView(this, app.convertDpToPixel(3));
      // Height 0 with weight 1 gives the pad all the vertical space left after the name field and
      // the button row.
      root.addView(mSignature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

      mName = new EditText(this);
      mName.setHint("Nome del firmatario");
      mName.setSingleLine(true);
      // CAP_WORDS asks the keyboard to capitalise each word of the signer's name.
      mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      root.addView(mName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      LinearLayout buttons = new LinearLayout(this);
      buttons.setOrientation(LinearLayout.HORIZONTAL);

      Button btnClear = new Button(this);
      btnClear.setText("Cancella");
      btnClear.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Only the drawn strokes are reset; the typed name stays.
            mSignature.clear();
         }
      });
      // Both buttons use width 0 and weight 1, so they split the row in equal halves.
      buttons.addView(btnClear, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

      Button btnOk = new Button(this);
      btnOk.setText("Conferma");
      btnOk.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            confirm();
         }
      });
      buttons.addView(btnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

      root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      setContentView(root);
   }

   /**
    * Nothing checks that something was drawn or typed. An untouched pad still yields a white PNG,
    * and an empty name is stored as "".
    */
   private void confirm()
   {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // The quality argument is ignored for PNG, which is lossless.
      mSignature.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
      app.mSign = png.toByteArray();
      app.mSignName = mName.getText().toString().trim();

      Intent data = new Intent();
      Bundle extras = getIntent().getExtras();
      // Copying the incoming extras lets the caller find its own values, such as "printNum", in
      // the result.
      if (extras != null) data.putExtras(extras);
      data.putExtra("status", "done");
      setResult(Activity.RESULT_OK, data);
      finish();
   }

   /**
    * White pad where the finger draws black strokes.
    */
   private static class SignatureView extends View
   {
      /**
       * One Path holds every stroke since the last clear; each ACTION_DOWN starts a new subpath
       * with moveTo.
       */
      private final Path mPath = new Path();
      private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

      SignatureView(Context context, int strokeWidth)
      {
         super(context);
         setBackgroundColor(Color.WHITE);
         mPaint.setColor(Color.BLACK);
         mPaint.setStyle(Paint.Style.STROKE);
         mPaint.setStrokeWidth(strokeWidth);
         // Round caps and joins keep short segments and sharp turns from looking jagged.
         mPaint.setStrokeCap(Paint.Cap.ROUND);
         mPaint.setStrokeJoin(Paint.Join.ROUND);
      }

      @Override
      protected void onDraw(Canvas canvas)
      {
         super.onDraw(canvas);
         canvas.drawPath(mPath, mPaint);
      }

      @Override
      public boolean onTouchEvent(MotionEvent event)
      {
         float x = event.getX();
         float y = event.getY();

         switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
               mPath.moveTo(x, y);
               // A tap alone leaves a dot.
               mPath.lineTo(x + 0.1f, y);
               break;
            case MotionEvent.ACTION_MOVE:
               // MOVE events batch the points sampled since the previous event. Adding them keeps
               // fast strokes smooth instead of turning them into coarse straight lines.
               for (int i = 0; i < event.getHistorySize(); i++)
                  mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
               mPath.lineTo(x, y);
               break;
            case MotionEvent.ACTION_UP:
               mPath.lineTo(x, y);
               break;
            // Other actions, such as a cancelled gesture or a second finger, are ignored and not
            // consumed.
            default:
               return false;
         }

         invalidate();
         // Returning true on ACTION_DOWN is what keeps the following MOVE and UP events coming to
         // this view.
         return true;
      }

      void clear()
      {
         mPath.reset();
         invalidate();
      }

      /**
       * The path is redrawn with the same paint on a bitmap of the view's current size, so the
       * view must already be laid out. That is true once the button can be pressed.
       */
      Bitmap getBitmap()
      {
         Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         // The view's background is not part of the path, so white is painted first. Without it,
         // the ARGB bitmap would give a transparent PNG.
         canvas.drawColor(Color.WHITE);
         canvas.drawPath(mPath, mPaint);
         return bitmap;
      }
   }
}
