/*
 * Identifies one balance key. Equality and hashing use only the digest string, so two keys with
 * different column maps but the same digest are equal. colValues holds the columns given at
 * construction as a read-only view; rddColValues is a separate map outside equality.
 */
package kd.bos.biz.balance.engine;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

class Key implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // KEY数据（构成字段值的SHA-256摘要）
    private String keyStr;
    
    // 构成KEY的字段信息
    private Map<String, Object> colValues;
    
	private Map<String, Object> rddColValues;
    
    /**
     * The map is wrapped as an unmodifiable view, not copied, so later changes to the caller's map
     * still show through; the setter stores whatever map it is given as is.
     */
    public Key(String keyStr, Map<String, Object> colValues) {
        this.keyStr = keyStr;
        this.colValues = Collections.unmodifiableMap(colValues);
    }
    
    public Key() {
	}

	public String getKeyStr() {
        return keyStr;
    }

    public Map<String, Object> getRddColValues() {
		return rddColValues;
	}

	public void setRddColValues(Map<String, Object> rddColValues) {
		this.rddColValues = rddColValues;
	}

	public Map<String, Object> getColValues() {
		return colValues;
	}

	public void setColValues(Map<String, Object> colValues) {
		this.colValues = colValues;
	}

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyStr == null) ? 0 : keyStr.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Key other = (Key)obj;
        if (keyStr == null) {
            if (other.keyStr != null)
                return false;
        } else if (!keyStr.equals(other.keyStr))
            return false;
        return true;
    }

	@Override
	public String toString() {
		return "Key [keyStr=" + keyStr + ", colValues=" + colValues + "]";
	}
    
}
