/*
 * Shows a contact list as swipeable rows grouped under letter headers, with a single placeholder
 * row when the list is empty or the network is down. The data list and a letter-to-first-index map
 * are kept in step: each path that replaces the list also rebuilds the map before notifying the
 * view. Binding wires the tap on a row to open a personal page and the swipe-revealed delete
 * button to a confirmation dialog. Confirming the dialog removes the friend on the server, then
 * clears local records, the conversation and the row.
 */
package jiguang.chat.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.example.jichat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jiguang.chat.application.JGApplication;
import jiguang.chat.database.FriendEntry;
import jiguang.chat.database.FriendRecommendEntry;
import jiguang.chat.entity.Event;
import jiguang.chat.entity.EventType;
import jiguang.chat.utils.DialogCreator;
import jiguang.chat.utils.ToastUtil;
import jiguang.chat.utils.oss.ImageLoader;

public class ContractRcAdapter extends RecyclerSwipeAdapter<ContractRcAdapter.SimpleViewHolder>
    implements View.OnClickListener {

    public static final int VIEW_TYPE_EMPTY = 0;
    public static final int VIEW_NO_NETWORK = 1;
    public static final int VIEW_TYPE_ITEM = 2;
    private Context mContext;
    /**
     * Rows in display order. Headers and the letter map both assume that rows sharing a letter sit
     * next to each other.
     */
    private List<FriendEntry> mDataset = new ArrayList<>();
    /**
     * When false, the list shows one no-network row whatever the data holds.
     */
    private boolean isNetworkNormal = true;
    /**
     * Width in pixels that the delete dialog is sized against.
     */
    private int mWidth;
    Dialog mDialog;
    Dialog loadingDialog;
    /**
     * Letter to the index of its first row. For example, letters A, A, B give A→0 and B→2.
     */
    private Map<String, Integer> letterMap = new HashMap<>();
    public ContractRcAdapter(Context context, List<FriendEntry> objects,int width) {
        super();
        this.mContext = context;
        mDataset.addAll(objects);
        loadLetterMap();
        mWidth = width;
    }
    /**
     * Drops all rows and switches between the normal list and the no-network row. It does not
     * rebuild the letter map, so indexes from before the clear can still be returned.
     */
    public void setNetWorkStatus(boolean flag) {
        mDataset.clear();
        this.isNetworkNormal = flag;
        notifyDataSetChanged();
    }

    /**
     * Walks the rows once and keeps only the first index seen for each letter, so a jump to a
     * letter lands on its header row.
     */
    public void loadLetterMap(){
        letterMap.clear();
        int size = mDataset.size();
        for(int i = 0 ; i < size; i++ ){
           String name = mDataset.get(i).letter;
           if(!letterMap.containsKey(name)){
               letterMap.put(name,i);
           }
        }
    }
    /**
     * Returns null when no row has this letter, so callers must check before scrolling.
     */
    public Integer getLetterIndex(String letter){
        return letterMap.get(letter);
    }
    public List<FriendEntry> getData() {
        return mDataset;
    }
    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter.
     */
    public void setNewData(List<FriendEntry> conversations){
        mDataset.clear();
        mDataset.addAll(conversations);
        loadLetterMap();
        notifyDataSetChanged();
    }
    @Override
    public ContractRcAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_EMPTY ){
            View v =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view_tab, parent, false);
            return new SimpleViewHolder(v);
        }

        View v =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_rcy_h, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override public void onBindViewHolder(final ContractRcAdapter.SimpleViewHolder viewHolder, final int position) {
        // An empty list here means the single placeholder row counted by getItemCount.
        if (mDataset.size()==0) {
            // The no-network row has nothing to bind.
            if (isNetworkNormal) {
                viewHolder.emptyTipMsg.setText("去添加几个同事，一起愉快地工作吧～");
            }
        } else {
            FriendEntry item = mDataset.get(position);
            //LayDown 显示模式
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            //点击item自动关闭
            viewHolder.swipeLayout.setClickToClose(true);
            //设置监听事件
            viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override public void onOpen(SwipeLayout layout) {
                }
            });
            viewHolder.doctorName.setText(item.nickName);
            String currAlpha = item.letter;
            String preAlpha;
            // A row shows its letter header only when its letter differs from the row above. For
            // letters A, A, B, headers appear at positions 0 and 2. Position 0 has no row above,
            // so it is compared against "".
            if (position == 0) {
                preAlpha = "";
            } else {
                FriendEntry preItem = mDataset.get(position - 1);
                preAlpha = preItem.letter;
            }
            if (preAlpha.equals(currAlpha)) {
                viewHolder.letterType.setVisibility(View.GONE);
            } else {
                viewHolder.letterType.setText(currAlpha);
                viewHolder.letterType.setVisibility(View.VISIBLE);
            }

            final FriendEntry friend = mDataset.get(position);
            String ossImgUrl = friend.userIcon;
            ImageLoader.getInstance(mContext).loadPhoto(mContext, viewHolder.imgHeadUrl, ossImgUrl, R.drawable.default_photo);

            viewHolder.itemContent.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    // A tap while any row is swiped open only closes the open rows. A tap when all
                    // rows are closed opens the friend's personal page, with the username in the
                    // "url" extra.
                    if (!allItemClosed()) {
                        mItemManger.closeAllItems();
                    } else {
                        Intent intent = new Intent("com.norridex.doctor.src.main.java.activity.webactivity");
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "personal.html?id="+friend.username);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                }
            });

            viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Passes the position at bind time. The entry itself is read again from the
                    // list only when the deletion is confirmed.
                    delBtnAction(position);
                }
            });

            // Registers this row with the swipe library's item manager, which tracks open and
            // closed state by position.
            mItemManger.bind(viewHolder.itemView, position);
        }
    }

    public void closeAllItemSwipe() {
        mItemManger.closeAllItems();
    }

    /**
     * Returns true only when no position in the list is swiped open. It is used to decide whether
     * a tap closes rows or navigates.
     */
    private boolean allItemClosed() {
        for (int i = 0; i < mDataset.size(); i++) {
            if (mItemManger.isOpen(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns VIEW_NO_NETWORK, whose value is 1, as the count. An empty list or a lost network
     * therefore yields exactly one placeholder row.
     */
    @Override public int getItemCount() {
        if(isNetworkNormal){
            if(mDataset.size() == 0){
                return VIEW_NO_NETWORK;
            }
            return mDataset.size();
        }else {
            return VIEW_NO_NETWORK;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // While online, an empty list uses the empty-hint row and a non-empty list uses contact
        // rows. Offline, every position uses the no-network type.
        if (isNetworkNormal) {

            if (mDataset.size()==0) {
                return VIEW_TYPE_EMPTY;
            }

            return VIEW_TYPE_ITEM;
        }
        return VIEW_NO_NETWORK;
    }

    /**
     * Points the swipe library at the SwipeLayout inside each row.
     */
    @Override public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_contact;
    }

    /**
     * Holds views for both layouts. Views that are missing from the inflated layout stay null, so
     * the empty layout only provides emptyTipMsg.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        ImageView imgHeadUrl;
        Button buttonDelete;
        Button setAssisBtn;
        Button cancelAssisBtn;
        TextView doctorName;
        TextView assist;
        TextView letterType;
        TextView emptyTipMsg;
        RelativeLayout itemContent;

        SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_contact);
            imgHeadUrl = itemView.findViewById(R.id.contact_head_img);
            buttonDelete = itemView.findViewById(R.id.item_contact_btn_delete);
            doctorName = itemView.findViewById(R.id.contact_name);
            cancelAssisBtn = itemView.findViewById(R.id.item_contact_cancel_assist);
            setAssisBtn = itemView.findViewById(R.id.item_contact_assist);
            assist = itemView.findViewById(R.id.contact_is_assist);
            letterType = itemView.findViewById(R.id.contact_letter_navi);
            itemContent = itemView.findViewById(R.id.layout_contact);
            emptyTipMsg = itemView.findViewById(R.id.empty_view_message);

        }
    }

    /**
     * Returns true as soon as any position is swiped open, which is the opposite of allItemClosed.
     */
    private boolean judgeSwipeOpend() {
        for (int i = 0; i < mDataset.size(); i++) {
            if (mItemManger.isOpen(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later edits the caller makes to that
     * list also change what this adapter shows.
     */
    public void refresh(List<FriendEntry> friendEntries) {
        mDataset = friendEntries;
        loadLetterMap();
        notifyDataSetChanged();
    }

    @Override public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.item_contact_btn_delete) {
        } else if (id == R.id.item_contact_cancel_assist) {
        }
    }

    /**
     * Shows a confirmation dialog for deleting one friend. Cancel closes the swiped rows. Commit
     * runs the server removal and then the local cleanup.
     */
    private void delBtnAction(final int crrtPosition) {

        View.OnClickListener commitListenr = new View.OnClickListener() {
            @Override public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.jmui_cancel_btn) {
                        mItemManger.closeAllItems();
                } else if (id == R.id.jmui_commit_btn) {
                        loadingDialog =
                            DialogCreator.createLoadingDialog(mContext, mContext.getString(R.string.processing));
                        loadingDialog.show();
                        // The entry is captured before the asynchronous calls, so the success path
                        // removes this same object even if positions have shifted meanwhile.
                        final FriendEntry removed = mDataset.get(crrtPosition);
                        JMessageClient.getUserInfo(removed.username,
                            new GetUserInfoCallback() {
                                @Override
                                public void gotResult(int i, String s, final UserInfo userInfo) {
                                    // A null user means the lookup failed. The loading dialog is
                                    // closed and a failure toast is shown, and nothing is removed.
                                    if (userInfo == null) {
                                        loadingDialog.dismiss();
                                        ToastUtil.shortToast(mContext, "移除失败");
                                        return;
                                    }
                                    userInfo.removeFromFriendList(new BasicCallback() {
                                        @Override public void gotResult(int status, String desc) {
                                            if (status == 0) {
                                                // After the server confirms the removal, the user is
                                                // also cleared from the pending add-friend set, the
                                                // blacklist, and the local friend and recommendation
                                                // tables.
                                                JGApplication.forAddFriend.remove(userInfo.getUserName());
                                                List<String> name = new ArrayList<String>();
                                                name.add(userInfo.getUserName());
                                                JMessageClient.delUsersFromBlacklist(name, null);
                                                FriendEntry deleteEntry = FriendEntry.getFriend(
                                                    JGApplication.getUserEntry(), userInfo.getUserName(),
                                                    userInfo.getAppKey());
                                                if (deleteEntry != null) {
                                                    deleteEntry.delete();
                                                }
                                                FriendRecommendEntry entry = FriendRecommendEntry.getEntry
                                                    (JGApplication.getUserEntry(), userInfo.getUserName(),
                                                        userInfo.getAppKey());

                                                if (entry != null) {
                                                    entry.delete();
                                                }
                                                ToastUtil.shortToast(mContext, "移除好友");
                                                Conversation conversation = JMessageClient.getSingleConversation
                                                    (userInfo.getUserName(), userInfo.getAppKey());
                                                // Posts the deleteConversation event while the
                                                // conversation still exists, so subscribers receive
                                                // the conversation object, and only then deletes it.
                                                Event event = (new Event.Builder().
                                                    setType(EventType.deleteConversation)
                                                    .setConversation(conversation)).build();
                                                EventBus.getDefault().post(event);
                                                JMessageClient.deleteSingleConversation
                                                    (userInfo.getUserName(), userInfo.getAppKey());
                                                loadingDialog.dismiss();
                                                // Runs only after the server removal succeeded. The
                                                // row of the friend confirmed is dropped, wherever
                                                // it stands now, and the letter index rebuilt.
                                                mDataset.remove(removed);
                                                loadLetterMap();
                                                notifyDataSetChanged();
                                                closeAllItemSwipe();
                                            } else {
                                                loadingDialog.dismiss();
                                                ToastUtil.shortToast(mContext, "移除失败");
                                            }
                                        }
                                    });
                                }
                            });
                }
                // Runs for any click on the dialog's buttons, so the confirmation dialog closes
                // right away while the removal continues in the background.
                mDialog.dismiss();
            }
        };
            mDialog = DialogCreator.createBaseDialogWithTitle(mContext, mContext.getString(R.string.delete_friend_dialog_title), commitListenr);
            Window window = mDialog.getWindow();
        double density=0.6;
        // The dialog is sized to 60% of the given width. For example, a width of 1080 gives 648
        // pixels, with the height wrapping its content.
        window.setLayout((int)(mWidth*density), ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.show();
    }

    public void setAssis(int position) {
    }

    public void cancelAssis(int position) {
    }

    /**
     * Closes whichever dialogs have been created, so neither stays on screen once the host is torn
     * down. The null checks cover the case where no deletion was ever started.
     */
    public void dialogBeforeDestory(){
        if(mDialog != null){
            mDialog.dismiss();
        }
        if(loadingDialog != null){
            loadingDialog.cancel();
        }
    }

}
