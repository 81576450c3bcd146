// Stand-in for the platform's HR class of this name: calls a service of another HR app by app,
// service and method name. The other apps are replaced by small services over the store (package
// hrm): hrcs permissions and prompts, hspm personnel files, hrpi charge persons.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.hrm.HRCSBizDataPermissionService;
import kd.hr.hbp.business.servicehelper.hrm.HRCSPromptService;
import kd.hr.hbp.business.servicehelper.hrm.HRPIEmpSupRelService;
import kd.hr.hbp.business.servicehelper.hrm.HSPMFileService;

public final class HRMServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("hrcs/IHRCSBizDataPermissionService", new HRCSBizDataPermissionService());
        SERVICES.put("hrcs/IHRCSService", new HRCSPromptService());
        SERVICES.put("hspm/IHSPMService", new HSPMFileService());
        SERVICES.put("hrpi/IHRPIEmpSupRelService", new HRPIEmpSupRelService());
    }

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        // Only the four services put in the map above can be reached. Each one is found by app and
        // service name. The method is picked by name and argument count alone, and the first
        // public match wins. The platform instead dispatches the call to the service the named app
        // deploys.
        Object service = SERVICES.get(appId + "/" + serviceName);
        Object[] params = args == null ? new Object[0] : args;
        if (service != null) {
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    try {
                        return m.invoke(service, params);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                                : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no service " + appId + "." + serviceName + "." + methodName
                + " with " + params.length + " arguments");
    }
}
