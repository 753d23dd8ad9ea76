package kd.bos.pigeon.dispatch;

import java.io.IOException;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.pigeon.core.data.PigeonMessageSource;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;

/**
 * Stand-in for the dispatch engine that loads the source. Arguments: biz type, account id, tenant
 * id. Runs the source until standard input closes, then cancels it.
 */
public class DispatchEngineMain {

    public static void main(String[] args) throws IOException {
        Account account = new Account(args[1], args[2]);
        AccountUtils.register(account);
        PigeonMessageSource source = new PigeonMessageSource();
        source.init(args[0], account);
        source.run(new DispatchDataStream<>());
        while (System.in.read() != -1) {
            // drained until closed
        }
        source.cancel();
        // The scheduler's pool threads are not daemons.
        System.exit(0);
    }
}
