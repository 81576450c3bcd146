// Stand-in for the platform interface of this name: a plug-in of the HR export framework. The
// framework calls its events in this order; the defaults do nothing.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
