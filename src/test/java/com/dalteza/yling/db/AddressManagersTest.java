/*
 * Checks the two address stores: common addresses, seeded with 家 and 公司, and history addresses
 * with visit counts. Each test takes a manager from getInstance and reads back through getAll or
 * loadRecent after inserts, updates and deletes.
 */
package com.dalteza.yling.db;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressManagersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commonAddressesSeedOnceKeepOrderUpdateAndDelete() {
        CommonAddressManager manager = CommonAddressManager.getInstance(app);
        manager.seedDefaults();
        manager.insertAddress(new CommonAddress("学校", "中关村", 116.3, 39.98));
        // A second seedDefaults adds no duplicates, and the user's 学校 stays after the two seeded
        // entries.
        manager.seedDefaults();
        List<CommonAddress> all = manager.getAll();
        String names = "";
        for (CommonAddress a : all) {
            names += a.getName() + " ";
        }
        assertEquals("家 公司 学校 ", names);
        all.get(0).setAddress("东长安街");
        all.get(0).setLatitude(39.9);
        manager.updateAddress(all.get(0));
        manager.deleteAddress(all.get(2));
        all = manager.getAll();
        assertEquals(2, all.size());
        assertEquals("东长安街", all.get(0).getAddress());
        assertEquals(39.9, all.get(0).getLatitude(), 0);
        // The seeded 公司 entry still has no address.
        assertNull(all.get(1).getAddress());
    }

    @Test
    public void historyCountsAndNewestFirst() {
        HistoryAddressManager manager = HistoryAddressManager.getInstance(app);
        assertEquals(0, manager.getCountOf("天安门 - 东长安街"));
        HistoryAddress first = add(manager, "天安门 - 东长安街");
        add(manager, "故宫 - 景山前街4号");
        assertEquals("故宫 - 景山前街4号", manager.loadRecent().get(0).getAddress());
        first.setCount(5);
        manager.updateAddress(first);
        // Raising the count to 5 puts 天安门 back in front of the newer 故宫 entry.
        assertEquals("天安门 - 东长安街", manager.loadRecent().get(0).getAddress());
        assertEquals(5, manager.getCountOf("天安门 - 东长安街"));
    }

    private static HistoryAddress add(HistoryAddressManager manager, String address) {
        HistoryAddress h = new HistoryAddress();
        h.setAddress(address);
        h.setCount(1);
        manager.insertAddress(h);
        return h;
    }
}
