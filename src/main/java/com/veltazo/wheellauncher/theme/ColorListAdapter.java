/*
 * Shows an editable list of colours, each row pairing a swatch, an icon and a hex text field bound
 * to one ColorItem. Edits typed into the field are parsed, written into the item and reported
 * through the ColorListener. Taps on the swatch or the icon report the row's position.
 * setItemColor pushes a colour in from outside and rebinds the row; binding detaches the row's
 * text watcher while it sets the text, so only user edits flow back out.
 */
package com.veltazo.wheellauncher.theme;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.R;
import com.veltazo.wheellauncher.util.ColorParser;

import java.util.List;

public class ColorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private ColorListener       listener;
  private List<ColorItem>     items;

  public ColorListAdapter(Context context, List<ColorItem> items) {
    this.items = items;
  }

  @Override
  public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color, null);
    return new ColorViewHolder(v);
  }

  public void setRecyclerView(RecyclerView recyclerView) {
  }

  public void setItemColor(int position, int color) {
    // The model is updated first so that the rebind scheduled by notifyItemChanged reads the new
    // colour.
    items.get(position).color = color;
    notifyItemChanged(position);
  }

  public void setListener(ColorListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder rvh, int i) {
    ColorViewHolder holder = (ColorViewHolder) rvh;
    // The watcher is detached while the text is set, so setText does not run afterTextChanged,
    // which would store the colour again and fire onColorChanged for a change the user never made.
    holder.hexEdit.removeTextChangedListener(holder.textWatcher);
    holder.colorView.setBackgroundColor(items.get(i).color);
    // Masking drops the alpha byte, so 0xFF2196F3 shows as #2196F3.
    String hex = String.format("#%06X", 0xFFFFFF & items.get(i).color);
    holder.hexEdit.setText(hex);
    holder.hexEdit.addTextChangedListener(holder.textWatcher);
  }

  public interface ColorListener {
    void onColorSelected(int position, int color);

    void onColorChanged(int position, int color);

    void onIconClick(int position);
  }

  public static class ColorItem {

    public int color;

    public ColorItem(int color) {
      this.color = color;
    }
  }

  public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView icon;
    public View      colorView;
    public EditText  hexEdit;

    public ColorViewHolder(View itemView) {
      super(itemView);
      icon = (ImageView) itemView.findViewById(R.id.icon);
      colorView = itemView.findViewById(R.id.v_color);
      hexEdit = (EditText) itemView.findViewById(R.id.et_color);

      colorView.setOnClickListener(this);
      icon.setOnClickListener(this);
      // Field initializers run before this constructor body, so textWatcher is already set here.
      hexEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
      int position = getAdapterPosition();
      // Any click that is not on the swatch comes from the icon, the only other view given this
      // listener.
      if (v == colorView) {

        if (listener != null) {
          listener.onColorSelected(position, items.get(position).color);
        }
      } else {
        if (listener != null) {
          listener.onIconClick(position);
        }
      }
    }

    public TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // A field without its leading '#' is reset to just "#", with the cursor placed at the end;
        // the reset runs this again, which stores the colour of "#".
        if (!s.toString().startsWith("#")) {
          hexEdit.setText("#");
          Selection.setSelection(hexEdit.getText(), hexEdit.getText().length());
          return;
        }
        int position = getAdapterPosition();
        try {
          // Zeros are appended before the six digits after '#' are taken, so a partial entry like
          // #1a reads as 1A0000, and characters past the sixth digit are ignored.
          String hex = (s + "000000").substring(1, 7).toUpperCase();
          items.get(position).color = ColorParser.parseColor(hex);
          colorView.setBackgroundColor(items.get(position).color);

          if (listener != null) {
            listener.onColorChanged(position, items.get(position).color);
          }
        } catch (Exception ex) {
          app.debug.log.DebugLog.log(ex);
        }
      }
    };
  }
}
