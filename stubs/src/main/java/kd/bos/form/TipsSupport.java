// Stand-in for the platform interface of this name: a control that can show tips.
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {
    void addTips(Tips tips);
}
