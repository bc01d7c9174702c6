/*
 * Shows sticker sets as a RecyclerView row of icons and tracks which one is selected.
 * onBindViewHolder loads each set's icon through ImageLoaderHelper and colors the selected
 * position pink and the others white. A tap reports the set id to the ISelectStickerSet listener,
 * stores the position and rebinds every row so the highlight moves. addData swaps in a new list
 * without notifying the RecyclerView.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.wonder.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;

/**
 * адаптер для показа наборов стикеров
 *
 */
public class StickerSetHorizontalAdapter extends RecyclerView.Adapter <StickerSetHorizontalAdapter.ViewHolder> implements IAddData<StickerSet> {
    private final static String TAG = "StickerSetHorizontalAdapter";

    private Context mContext;
    private ArrayList<StickerSet> stickerSetList;
    private final LayoutInflater mInflater;
    private WeakReference<Fragment> parentFragment;         // связанный фрагмент
    private ISelectStickerSet selectStickerSetListener;     // слушатель выбора набора стикеров
    /**
     * Defaults to 0, so the first set is highlighted until another is chosen.
     */
    private int selectedItem;                               // позиция выбранного набора

    public StickerSetHorizontalAdapter(Context context, ArrayList<StickerSet> list, Fragment fragment, ISelectStickerSet listener) {
        super();
        this.mContext = context;
        // The caller's list is kept by reference, so the first addData call clears that same list.
        this.stickerSetList = list;
        this.parentFragment = new WeakReference<>(fragment);
        this.selectStickerSetListener = listener;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создадим View на основе нашей разметки
        View view = mInflater.inflate(R.layout.view_row_sticker_set_horizontal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // получим набор стикеров для данной позиции
        final StickerSet stickerSet = getItem(position);
        ImageLoaderHelper.getInstance().loadAndDisplayImage(stickerSet.getStickerSetIconImageURL(), holder.stickerSetIcon, R.drawable.stub_default_photo, true, 300, null, null, 5, 0, 0);

        holder.stickerIconRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the selection changes, so during the call
                // getSelectedItem still returns the old position.
                selectStickerSetListener.onStickerSetSelected(stickerSet.stickerSetId);
                setSelectedItem(position);
                // Every row is rebound because the previously selected row must also go back to
                // white.
                notifyDataSetChanged();
            }
        });
        // назначим фоновый цвет
        holder.stickerIconRoot.setBackgroundColor(position == selectedItem ? LPApplication.getInstance().getResources().getColor(R.color.pink_dark_color):
                LPApplication.getInstance().getResources().getColor(R.color.white));
    }

    public ArrayList<StickerSet> getItems() {
        return stickerSetList;
    }

    @Override
    public int getItemCount() {
        return stickerSetList.size();
    }

    /**
     * Returns null for positions at or past the end.
     */
    public StickerSet getItem(int position){
        return position >= getItemCount() ? null : stickerSetList.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the set ids; RecyclerView uses them only when stable ids are turned on.
        return stickerSetList.get(position).stickerSetId;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    // ВНУТРЕНЯЯ СТРКУТУРА ADAPTER'А

    /**
     * класс ViewHolder хранит связать данные для каждой view (строки списка), с которым работает адаптер
     */

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView stickerSetIcon;
        View stickerIconRoot;

        public ViewHolder(View itemView) {
            super(itemView);

            stickerSetIcon = itemView.findViewById(R.id.sticker_set_icon);
            stickerIconRoot = itemView.findViewById(R.id.sticker_set_icon_root);
        }
    }

    /**
     * заменить данные
     *
     * @param newList        новый список данных
     * @return               количество элементов в новом списке
     */
    @Override
    public int addData(Collection<? extends StickerSet> newList) {
        // Clears the old list object and then keeps a fresh copy of newList. The caller must call
        // notifyDataSetChanged, since nothing here does.
        stickerSetList.clear();
        stickerSetList = new ArrayList<StickerSet>(newList);
        return newList.size();
    }

    /**
     * методы по оповещению о выборе нового набора стикеров
     */
    public interface ISelectStickerSet {
        void onStickerSetSelected(int setId);
    }
}
