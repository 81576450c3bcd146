/*
 * Opens the org-detail future list with different parameters and reads back which version ids it
 * renders. The seed holds versions of boid 100 with datastatus "2", "1" and "0", plus a "-1"
 * version of boid 200 whose period spans every date used here.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.haos.formplugin.web.HostCase;

class OrgDetaiFuturelListTest extends HostCase {

    private static List<String> ids(String params) {
        start("""
                {"data": {"haos_adminorgdetail": [
                  {"id": 100, "boid": 100, "name": "华东公司"},
                  {"id": 110, "boid": 100, "iscurrentversion": false, "datastatus": "2", "bsed": "2010-03-01", "bsled": "2019-12-31"},
                  {"id": 111, "boid": 100, "iscurrentversion": false, "datastatus": "1", "bsed": "2020-01-01", "bsled": "2098-12-31"},
                  {"id": 112, "boid": 100, "iscurrentversion": false, "datastatus": "0", "bsed": "2099-01-01", "bsled": "2999-12-31"},
                  {"id": 220, "boid": 200, "iscurrentversion": false, "datastatus": "-1", "bsed": "2000-01-01", "bsled": "2999-12-31"}]},
                 "open": {"form": "haos_orgdetailfuturelist", "params": %s}}""".formatted(params));
        // The regex keeps the digits after "id": in each row line, so the ids come back in the
        // order the rows were rendered.
        return journal("[haos_orgdetailfuturelist] row").stream()
                .map(r -> r.replaceAll(".*\"id\":(\\d+),.*", "$1")).collect(Collectors.toList());
    }

    @Test
    void theEffectDateReplacesTheStatusFilterAndPassedIdsAlwaysShow() {
        // With effectdatefuture set, the version whose bsed–bsled range covers that date is listed
        // whatever its status, and ids in passIds are added even when their range misses the date.
        // Version 220 covers both dates and still never appears, so "-1" versions are always
        // excluded.
        assertEquals(List.of("110", "112"), ids("{\"effectdatefuture\": 4073587200000, \"passIds\": [110]}"));
        assertEquals(List.of("111"), ids("{\"effectdatefuture\": 1750000000000}"));
    }

    @Test
    void withoutADateTheEffectiveAndWaitingVersionsOfTheAskedKindShow() {
        // Without a date, only statuses "1" and "0" are listed. Setting iscurrentversion to "1"
        // switches the list to the current version 100.
        assertEquals(List.of("111", "112"), ids("{}"));
        assertEquals(List.of("100"), ids("{\"iscurrentversion\": \"1\"}"));
    }
}
