// Stand-in for a reporter plug-in behind the gateway host's reporter service: it keeps every reported document and logs it.
package stubs.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.reporter.api.Reportable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryReporter implements ReporterService {

    private static final Logger log = LoggerFactory.getLogger(InMemoryReporter.class);

    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<Reportable> reported = new CopyOnWriteArrayList<>();

    @Override
    public void report(Reportable reportable) {
        reported.add(reportable);
        try {
            log.info("Reported {} {}", reportable.getClass().getSimpleName(), JSON.writeValueAsString(reportable));
        } catch (Exception unwritable) {
            log.info("Reported {}", reportable);
        }
    }

    /** The documents reported so far, oldest first. */
    public List<Reportable> reported() {
        return reported;
    }
}
