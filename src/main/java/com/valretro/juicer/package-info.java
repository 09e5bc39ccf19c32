/**
 * A small view framework: {@link com.valretro.juicer.core.ViewModel} inflates a layout and wires
 * its clicks to a model; {@link com.valretro.juicer.view.JListView} and
 * {@link com.valretro.juicer.view.JRecyclerView} show rows of
 * {@link com.alibaba.fastjson.JSONObject} data.
 *
 * <p>The one binding convention, used by every layout:
 * <ul>
 * <li>{@code android:tag="click:method"}: once {@code ViewModel.setClickModel(model)} ran on the
 * layout, a click on the view calls {@code model.method(View)} with that view. The method is public
 * and takes one View; a name the model lacks fails at setClickModel.</li>
 * <li>{@code android:tag="text:key"} on a TextView in a row shows the row data's value for key as
 * text ("" when absent).</li>
 * <li>{@code android:tag="show:key"} on any view in a row makes it VISIBLE while the row data's
 * boolean key is true, else GONE.</li>
 * <li>Row parts: a view inside a row with {@code android:clickable="true"} (or one clickable by
 * default, such as a Button) is a part. Its click reports
 * {@code onItemPartClick(partView, rowData, position)}; a click elsewhere on the row reports
 * {@code onItemClick(rowView, rowData, position)}; a long press on the row
 * {@code onItemLongClick(rowView, rowData, position)}. rowData is the row's own object.</li>
 * </ul>
 */
package com.valretro.juicer;
