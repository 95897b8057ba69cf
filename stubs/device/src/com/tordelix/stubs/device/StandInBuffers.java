// Part of the Wearable data-layer stand-in (DataLayerStandIn.kt): the event and item buffers it hands to
// listeners, over a plain list with no Play services DataHolder (see ShadowDataEventBuffer). In Java
// because Kotlin cannot subclass these buffers (their final getEntry erases the element type).
package com.tordelix.stubs.device;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class StandInBuffers {
    private StandInBuffers() {}

    static DataEventBuffer events(List<DataEvent> events) {
        // Only getCount and iterator read the list; get(index) is not overridden and still goes to
        // the null DataHolder.
        return new DataEventBuffer((DataHolder) null) {
            @Override public int getCount() { return events.size(); }
            @Override public Iterator<DataEvent> iterator() { return new ArrayList<>(events).iterator(); }
        };
    }

    static DataItemBuffer items(List<DataItem> items) {
        return new DataItemBuffer((DataHolder) null) {
            @Override public int getCount() { return items.size(); }
            @Override public Iterator<DataItem> iterator() { return new ArrayList<>(items).iterator(); }
        };
    }
}
