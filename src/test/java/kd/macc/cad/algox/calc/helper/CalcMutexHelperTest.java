/*
 * Checks the calculation locks in CalcMutexHelper: which wizards' locks refuse which others on a
 * cost type or cost account, the message a refusal returns, and that a release lets the refused
 * call through. Locks are taken through the helper directly, or through the host's roll-up entry.
 * They live in memory outside the store, so every case sets the user before it runs and releases
 * every key it may have taken afterwards.
 */
package kd.macc.cad.algox.calc.helper;

import static kd.macc.cad.algox.JobTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.context.RequestContext;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Calculation locks between calc wizards: a lock held on a cost type or cost account refuses every
 * conflicting one with a message until it is released. Cost type 10 ("Standard 2026") comes from
 * example/data/stdcalc.json, cost account 200 ("Main cost account") is loaded here.
 */
public class CalcMutexHelperTest {

    /**
     * The lock key for the example's cost type 10.
     */
    private static final Set<Long> COST_TYPE = new HashSet<>(Collections.singleton(10L));

    /**
     * The lock key for cost account 200, whose name the account cases load into the store.
     */
    private static final Set<Long> ACCOUNT = new HashSet<>(Collections.singleton(200L));

    /** a lock is held by a user and only that user gives it back: the example's user takes them all here */
    @BeforeEach
    public void resetStore() {
        DataFileLoader.reset();
        RequestContext.getOrCreate().setUserId("10001");
    }

    /** the locks live in memory beyond the store, so each case gives back what it may still hold */
    @AfterEach
    public void releaseLocks() {
        // Every lock type is released on every key used here, so a lock left by a failed assertion
        // cannot refuse the next case.
        for (String type : new String[]{CalcMutexHelper.STDCALC, CalcMutexHelper.UPDATE, CalcMutexHelper.PDEND,
                CalcMutexHelper.FINISH, CalcMutexHelper.MANDIST}) {
            CalcMutexHelper.releaseXMutex(type, COST_TYPE);
            CalcMutexHelper.releaseXMutex(type, ACCOUNT);
            // These two release by the hash of the account id followed by the factory id: factory
            // 100 and factory 300 of account 200.
            CalcMutexHelper.releaseXMutex(type, "200100".hashCode());
            CalcMutexHelper.releaseXMutex(type, "200300".hashCode());
        }
    }

    /** While a roll-up holds the cost type, a second roll-up and a cost update are refused. */
    @Test
    public void rollUpLockRefusesOthersUntilReleased() {
        // The refusal text names the cost type by the name in the loaded data.
        String busy = "“Standard 2026”正在进行标准卷算计算，请稍后执行。";
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC, COST_TYPE));

        // The host's roll-up is refused with the same message and writes no result rows.
        assertEquals(busy, HostExample.run("stdcalc", read("example/data/stdcalc.json")));
        assertTrue(QueryServiceHelper.query("cad_calcsimulationresult", "id", new QFilter[0]).isEmpty());
        assertEquals(busy, CalcMutexHelper.checkXMutex(CalcMutexHelper.STDCALC, COST_TYPE));
        // A plain check for a cost update passes, yet requiring the update lock below is refused
        // while the roll-up holds the type.
        assertNull(CalcMutexHelper.checkXMutex(CalcMutexHelper.UPDATE, COST_TYPE));
        assertEquals(busy, CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.UPDATE, COST_TYPE));

        // The release returns true because the lock was held.
        assertTrue(CalcMutexHelper.releaseXMutex(CalcMutexHelper.STDCALC, COST_TYPE));
        assertNull(CalcMutexHelper.checkXMutex(CalcMutexHelper.STDCALC, COST_TYPE));
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.UPDATE, COST_TYPE));
    }

    /** Period-end and finished-product calculations on one cost account exclude each other. */
    @Test
    public void accountLockRefusesOtherWizardsUntilReleased() {
        DataFileLoader.load("{\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"Plant org\"}],"
                + " \"cal_bd_costaccount\": [{\"id\": 200, \"number\": \"CA-200\", \"name\": \"Main cost account\", \"org\": 100}]}");
        // Both the account and its organisation are loaded before the account lock is taken.
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll(CalcMutexHelper.PDEND, ACCOUNT));

        // The refusal names the account, and the text shows the wizard that holds it.
        assertEquals("“Main cost account”正在进行期末在产品计算，请稍后执行。",
                CalcMutexHelper.checkAndRequireXMutexAll(CalcMutexHelper.FINISH, ACCOUNT));

        assertTrue(CalcMutexHelper.releaseXMutex(CalcMutexHelper.PDEND, ACCOUNT));
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll(CalcMutexHelper.FINISH, ACCOUNT));
    }

    /** An allocation holding the cost account refuses the other wizards as well. */
    @Test
    public void allocationLockRefusesOtherWizards() {
        DataFileLoader.load("{\"cal_bd_costaccount\": [{\"id\": 200, \"number\": \"CA-200\", \"name\": \"Main cost account\"}]}");
        // The account is loaded here without an organisation, and the allocation lock is still
        // granted.
        assertNull(CalcMutexHelper.checkAndRequireXMutexAll(CalcMutexHelper.MANDIST, ACCOUNT));

        assertEquals("“Main cost account”正在进行成本计算，请稍后执行。",
                CalcMutexHelper.checkAndRequireXMutexAll(CalcMutexHelper.FINISH, ACCOUNT));
    }

    /**
     * With several factories the lock is taken per cost account and factory (the account itself is given back):
     * another factory of the account may start, the same factory is refused until its lock is released.
     */
    @Test
    public void factoryLockRefusesTheSameFactoryOnly() {
        // With the factory split on, the lock is taken on account 200 and factory 100.
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.PDEND, true, 200L, Collections.singleton(100L)));
        // The plain account key is left free, so the account itself was not kept locked.
        assertNull(CalcMutexHelper.checkXMutex(CalcMutexHelper.PDEND, ACCOUNT));

        // Another factory of the same account can start.
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 200L, Collections.singleton(300L)));
        String refused = CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 200L, Collections.singleton(100L));
        // The message is matched by its tail only, because the part naming the account and factory
        // is not fixed here.
        assertTrue(refused.contains("正在进行期末在产品计算，请稍后执行。"), refused);

        // Releasing the key for account 200 and factory 100 lets the refused call through.
        assertTrue(CalcMutexHelper.releaseXMutex(CalcMutexHelper.PDEND, "200100".hashCode()));
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 200L, Collections.singleton(100L)));
    }
}
