/*
 * Covers distributing a saved headquarters bill to branches B1 and B2, and cancelling it, through
 * a dialog shown from the bill. grant stores the permission row that both actions check. savedBill
 * saves a bill whose control type A fills the use range with both branches. distributedBills finds
 * the branch copies by sourcebillid. The result message has one line per chosen branch.
 */
package kd.drp.dpm.formplugin.retailprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** J29: distributing a headquarters bill to the branches of its use range (PriceDistributeBranchPlugin). */
public class PriceDistributeTest extends RetailPriceTestBase {

    private void grant() {
        // The permission item is passed as given; without this row both buttons refuse with a
        // permission message.
        save("perm_userperm", "user", user.getPkValue(), "entitynumber", "dpm_retailpricelist", "permitem", "0VN0B56L7GJW");
    }

    /** A saved headquarters bill with rows for both items and B1, B2 in its use range. */
    private FormView savedBill() {
        FormView bill = newBill(HQ);
        IDataModel model = bill.getModel();
        // Control type A fills the use range with B1 and B2, the branches the dialog later lists.
        model.setValue("controltype", "A");
        model.createNewEntryRow("pricedetailentity");
        bill.selectF7("item", 0, item1.getPkValue());
        model.createNewEntryRow("pricedetailentity");
        bill.selectF7("item", 1, item2.getPkValue());
        bill.itemClick("save");
        return bill;
    }

    private static List<DynamicObject> distributedBills(Object sourceId) {
        // Each distributed copy stores the source bill id in sourcebillid, so this query returns
        // the copies of one source bill.
        return ORM.load("dpm_retailpricelist", new QFilter[]{new QFilter("sourcebillid", "=", sourceId)});
    }

    @Test
    public void distributeAndCancelTheSelectedBranches() {
        grant();
        FormView bill = savedBill();
        Object id = bill.getModel().getValue("id");
        bill.itemClick("distribute");
        FormView dialog = shown(bill);
        assertEquals("分配渠道", dialog.getFormShowParameter().getCaption());
        assertEquals(2, dialog.getModel().getEntryRowCount("branchlist"));
        assertEquals(b1.getPkValue(), pk(dialog.getModel().getValue("branch", 0)));
        assertTrue(dialog.isVisible("btnok"));
        assertFalse(dialog.isVisible("cancelbtn"));
        dialog.selectRows("branchlist", 0, 1);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Both branches succeed, and the use range row of B2 is marked distributed.
        assertEquals("操作结果\nB1：分配成功\nB2：分配成功\n", bill.getMessages().get(0));
        assertTrue(bill.getModel().getEntryEntity("userangeentity").get(1).getBoolean("hasdistributed"));
        List<DynamicObject> distributed = distributedBills(id);
        assertEquals(2, distributed.size());
        // B1's copy holds one price row and B2's copy holds two, though the source bill has two
        // rows.
        DynamicObject toB1 = distributed.get(0);
        assertEquals(b1.getPkValue(), pk(toB1.get("channel")));
        assertEquals(Long.valueOf(BRANCH), pk(toB1.get("billtype")));
        assertTrue(toB1.getBoolean("isdistributed"));
        assertEquals(1, toB1.getDynamicObjectCollection("pricedetailentity").size());
        assertEquals(2, distributed.get(1).getDynamicObjectCollection("pricedetailentity").size());

        // The cancel dialog shows cancelbtn instead of btnok and lists both distributed branches.
        // Cancelling B1 deletes its copy and clears its flag, leaving only B2's copy.
        bill.itemClick("canceldistribute");
        dialog = shown(bill);
        assertEquals("取消分配渠道", dialog.getFormShowParameter().getCaption());
        assertFalse(dialog.isVisible("btnok"));
        assertEquals(2, dialog.getModel().getEntryRowCount("branchlist"));
        dialog.selectRows("branchlist", 0);
        dialog.click("cancelbtn");
        assertEquals("操作结果\nB1：取消分配成功\n", bill.getMessages().get(1));
        assertFalse(bill.getModel().getEntryEntity("userangeentity").get(0).getBoolean("hasdistributed"));
        assertEquals(b2.getPkValue(), pk(distributedBills(id).get(0).get("channel")));
        assertEquals(1, distributedBills(id).size());
    }

    @Test
    public void distributingNeedsPermissionBranchesAndASelection() {
        // Without grant, both buttons refuse with permission messages. After grant, an unsaved
        // bill has no branch to distribute, and the saved bill has none distributed yet to cancel.
        FormView bill = savedBill();
        bill.itemClick("distribute");
        bill.itemClick("canceldistribute");
        grant();
        FormView unsaved = newBill(HQ);
        unsaved.itemClick("distribute");
        bill.itemClick("canceldistribute");
        assertEquals(Arrays.asList("当前账号无“分配价目表”权限，请联系管理员授权。", "当前账号无“取消分配价目表”权限，请联系管理员授权。",
                "当前组织下无已分配渠道，不可取消分配。"), bill.getMessages());
        assertEquals(Arrays.asList("当前组织下无可分配渠道，不可分配。"), unsaved.getMessages());

        bill.itemClick("distribute");
        FormView dialog = shown(bill);
        // Confirming with no branch selected keeps the dialog open and creates no copy.
        dialog.click("btnok");
        assertEquals(Arrays.asList("请至少选择一个渠道。"), dialog.getMessages());
        assertFalse(dialog.isClosed());
        assertEquals(0, distributedBills(bill.getModel().getValue("id")).size());
    }
}
