/*
 * Report screen: lists the report reasons from AccountState.reportTypes as single-choice checkbox
 * rows and submits the chosen one. The constructor reads the target id and the report kind from
 * the arguments map. setupList seeds a selection map with every reason unselected and keeps the
 * submit view disabled until a row is tapped. The row click handler updates the map, selectedValue
 * and the shown checkboxes together, and bindHolder redraws rows from the map. Submitting calls
 * the reply or topic endpoint chosen by type, records the request tag so leaving cancels it, and
 * on success replaces this screen with ReportDoneController.
 */
package com.elmetia.report.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.model.AccountState;
import com.elmetia.model.AccountState.ReportType;
import com.elmetia.open.KTError;
import com.elmetia.report.api.NetApi;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.ItemTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 举报
 */
public class ReportController extends BaseController {
    private ListView listView;
    private FrameLayout submitView;
    private Long reportId;
    private ArrayList<ReportType> reportTypes;
    private String type;
    private boolean checked;

    public ReportController(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context, intent, arguments);
        // Both keys are read without defaults; "reportId" must hold a Long and "type" a String.
        this.reportId = (Long) arguments.get("reportId");
        this.type = (String) arguments.get("type");
        // The shared list is used directly, not copied; the adapter and the selection map are both
        // indexed by it.
        reportTypes = AccountState.reportTypes;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.KTUI_LAYOUT_REPORT;
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return new int[] {R.id.KTUI_ID_REPORT_SUBMIT};
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.KTUI_ID_REPORT_SUBMIT) {
            if (selectedValue != null) {
                if (type.equals("reportTopicReply")) {
                    // The loading overlay is shown before the call and hidden in the callback
                    // whether the call succeeds or fails.
                    showLoading();
                    int tag = NetApi.reportReply(reportId, selectedValue, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object returnObject,
                                Object errorMessage) {
                            hideLoading();
                            if (success) {
                                ReportDoneController rdc = new ReportDoneController(AppContext.getContext(),
                                        new Intent());
                                // Pushed before closing, so this screen is no longer on top and
                                // close removes it from the stack instead of popping, leaving the
                                // done screen showing.
                                pushControllerInHorizontal(AppContext.getContext(), rdc);
                                close(AppContext.getContext(), null, null);
                            } else {
                                KTError error = (KTError) errorMessage;
                                // On failure the error object is expected to be a KTError, and its
                                // description is shown as a toast.
                                ToastUtil.show(error.description);
                            }
                        }
                    });
                    // Recorded so that onDestroy, or a cancelled loading overlay, can cancel this
                    // request.
                    addRequestTag(tag);
                } else if (type.equals("reportTopic")) {
                    showLoading();
                    int tag = NetApi.reportTopic(reportId, selectedValue, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success, Object returnObject,
                                Object errorMessage) {
                            hideLoading();
                            if (success) {
                                ReportDoneController rdc = new ReportDoneController(AppContext.getContext(),
                                        new Intent());
                                pushControllerInHorizontal(AppContext.getContext(), rdc);
                                close(AppContext.getContext(), null, null);
                            } else {
                                KTError error = (KTError) errorMessage;
                                ToastUtil.show(error.description);
                            }
                        }
                    });
                    addRequestTag(tag);
                }
            }
        }
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        setupList();
    }

    private void setupList() {
        // Every reason starts unselected, so bindHolder always finds a value for each row.
        selectionMap = new Hashtable<ReportType, Boolean>();
        for (int i = 0; i < reportTypes.size(); i++) {
            selectionMap.put(reportTypes.get(i), false);

        }
        listView = (ListView) getView().findViewById(R.id.KTUI_ID_REPORT_LIST);
        submitView = (FrameLayout) getView().findViewById(R.id.KTUI_ID_REPORT_SUBMIT);
        // Disabled until the first row tap enables it.
        submitView.setEnabled(false);
        ReportAdapter adapter = new ReportAdapter();
        listView.setAdapter(adapter);

    }

    /**
     * The checkbox of the row chosen last, unchecked when another row is chosen. Rows are
     * recycled, so this box may by then show a different reason.
     */
    private CheckBox selectedCheckBox;
    /**
     * One flag per reason; at most one is true after a row click.
     */
    private Hashtable<ReportType, Boolean> selectionMap;
    /**
     * The value of the chosen reason sent to the API; null until the first row tap.
     */
    private String selectedValue;

    class ReportHolder {
        CheckBox checkBox;
        TextView title;
        View itemView;
    }

    class ReportAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reportTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return reportTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so 0 is returned for every row.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parentView) {
            final ReportHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.KTUI_LAYOUT_REPORT_ITEM, null);
                holder = createHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ReportHolder) convertView.getTag();
            }

            bindHolder(holder, position);

            setupItemClick(holder, position);
            return convertView;
        }
    }

    private void setupItemClick(final ReportHolder holder, final int position) {
        // The box itself is not clickable, so taps go to the row handler and the checked state is
        // only changed in code.
        holder.checkBox.setClickable(false);

        holder.itemView.setOnTouchListener(new ItemTouchListener());
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.checkBox.setEnabled(true);
                // A tap on an already checked row only enables submit and changes nothing else.
                checked = holder.checkBox.isChecked();
                submitView.setEnabled(true);
                if (!checked) {
                    // On the first ever tap there is no earlier box, so this row's own box is
                    // used; unchecking it is harmless because it is checked again below.
                    if (selectedCheckBox == null) {
                        selectedCheckBox = holder.checkBox;
                    }
                    selectedCheckBox.setChecked(false);

                    ReportType reportType = reportTypes.get(position);
                    Boolean selected = selectionMap.get(reportType);
                    // Example: reason A is selected and B is tapped. A's flag is cleared, B's box
                    // is checked, B's flag is set, selectedValue becomes B's value, and the list
                    // is redrawn so A's row shows unchecked.
                    if (!selected) {
                        Iterator<Map.Entry<ReportType, Boolean>> iterator = selectionMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<ReportType, Boolean> entry = iterator.next();
                            if (entry.getValue()) {
                                selectionMap.put(entry.getKey(), false);
                            }
                        }
                        holder.checkBox.setChecked(true);
                        selectionMap.put(reportType, true);
                        selectedCheckBox = holder.checkBox;
                        selectedValue = reportType.value;
                        // The box of the earlier choice may have been recycled to another row, so
                        // the shown rows are bound from selectionMap again.
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void bindHolder(final ReportHolder holder, final int position) {
        // Checked state comes from selectionMap rather than the recycled view, so a reused row
        // never shows another reason's choice.
        if (reportTypes.size() > 0) {
            holder.title.setText(reportTypes.get(position).label);
            Boolean isSelected = selectionMap.get(reportTypes.get(position));
            holder.checkBox.setChecked(isSelected);

        }
    }

    private ReportHolder createHolder(View convertView) {
        ReportHolder holder = new ReportHolder();

        holder.checkBox = (CheckBox) convertView.findViewById(R.id.KTUI_ID_REPORT_ITEM_CHECKBOX);
        holder.title = (TextView) convertView.findViewById(R.id.KTUI_ID_REPORT_ITEM_TITLE);
        holder.itemView = convertView;
        return holder;
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarOptions options = new TitleBarOptions();
        options.title = context.getString(R.string.KTUI_STRING_REPORT_TITLE);
        options.showBack = false;
        options.showClose = false;
        options.rightText = getContext().getResources().getString(R.string.KTUI_STRING_REPORT_RIGHT_BUTTON);
        options.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backInHorizontal(context);
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }
}
