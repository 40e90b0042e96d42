// Stand-in for the form platform (kd.bos): an operation of a form, by key, with its parameters.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractOperate {

    private final String operateKey;
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
