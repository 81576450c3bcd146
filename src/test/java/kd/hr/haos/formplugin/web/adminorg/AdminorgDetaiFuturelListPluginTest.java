package kd.hr.haos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.HostCase;

class AdminorgDetaiFuturelListPluginTest extends HostCase {

    private static void open() {
        start("""
                {"now": "2025-06-15",
                 "data": {
                  "haos_orgchangetype": [{"id": 1030, "name": "信息变更"}],
                  "haos_changescene": [{"id": 1030, "name": "更名", "orgchangetype": 1030}],
                  "haos_adminorgdetail": [
                    {"id": 100, "boid": 100, "name": "华东公司"},
                    {"id": 101, "boid": 100, "number": "HD", "name": "华东区域公司", "iscurrentversion": false, "datastatus": "0",
                     "bsed": "2099-01-01", "changescene": 1030},
                    {"id": 200, "boid": 200, "name": "华南公司"},
                    {"id": 201, "boid": 200, "name": "华南区域公司", "iscurrentversion": false, "datastatus": "0", "bsed": "2099-03-01"},
                    {"id": 210, "boid": 200, "name": "华南公司", "iscurrentversion": false, "datastatus": "1", "bsed": "2000-01-01"}],
                  "haos_adminorgchangelog": [{"id": 1, "entryentity": [
                    {"aftervid": 201, "entrydatastatus": "生效失败", "errormsg": "上级组织已停用"}]}],
                  "haos_adminorgfullname": [
                    {"id": 1, "adminorg": 100, "fullname": "集团_华东公司", "startdate": "2000-01-01", "enddate": "2098-12-31"},
                    {"id": 2, "adminorg": 100, "fullname": "集团_华东区域公司", "startdate": "2099-01-01", "enddate": "2999-12-31"},
                    {"id": 3, "adminorg": 200, "fullname": "集团_华南公司", "startdate": "2000-01-01", "enddate": "2020-12-31"}]},
                 "open": {"form": "haos_adminorgfuturelist", "parent": "haos_adminorgdetail"}}""");
    }

    @Test
    void waitingVersionsShowTheirLoggedFailureAndLatestFullName() {
        open();
        assertEquals(2, journal("[haos_adminorgfuturelist] row").size());
        assertEquals(1, journal("\"id\":101,").stream().filter(r -> r.contains("\"effectstatus\":\"\",\"failreason\":\"\","
                + "\"fullname\":\"集团_华东区域公司\"")).count());
        assertEquals(1, journal("\"id\":201,").stream().filter(r -> r.contains("\"effectstatus\":\"生效失败\","
                + "\"failreason\":\"上级组织已停用\",\"fullname\":\"\"")).count());
    }

    @Test
    void savingAnOpenedVersionAndRetryingRefreshTheListAndClosingItClosesItsParent() {
        open();
        act("{\"act\": \"select\", \"rows\": [101]}");
        act("{\"act\": \"operation\", \"key\": \"modify\"}");
        act("{\"act\": \"set\", \"field\": \"name\", \"value\": \"华东大区公司\"}");
        act("{\"act\": \"operation\", \"key\": \"future_save_change\"}");
        assertEquals(1, journal("\"name\":\"华东大区公司\"").size());
        act("{\"act\": \"operation\", \"form\": \"haos_adminorgfuturelist\", \"key\": \"future_revoke\"}");
        assertEquals(3, journal("[haos_adminorgfuturelist] page 1").size());

        FormView parent = view("haos_adminorgdetail");
        act("{\"act\": \"close\", \"form\": \"haos_adminorgfuturelist\"}");
        assertTrue(parent.isClosed());
    }
}
