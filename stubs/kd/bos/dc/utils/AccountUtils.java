package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/**
 * Stand-in for the platform's account directory. The host registers its accounts with register.
 */
public class AccountUtils {

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    private static final Map<String, TenantInfo> TENANTS = new ConcurrentHashMap<>();

    public static void register(Account account) {
        ACCOUNTS.put(account.getAccountId(), account);
        TENANTS.computeIfAbsent(account.getTenantId(), TenantInfo::new);
    }

    public static Account getAccountById(String accountId) {
        return ACCOUNTS.get(accountId);
    }

    public static TenantInfo getTenantByid(String tenantId) {
        return TENANTS.get(tenantId);
    }
}
