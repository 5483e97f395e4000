/*
 * Fills in value types on a balance update rule's field mapping items for the given dimension and
 * occupancy columns, changing the rule's item list in place. Items whose target is one of those
 * columns get their type settled, and columns no item targets get new items.
 */
package kd.bos.biz.balance.engine;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;

import org.apache.commons.lang3.StringUtils;

public class RuleCompatibleUtil {
	
	/**
	 * 补齐维度和影响量字段的映射类型，缺失的映射项会追加到规则中
	 */
	public static void handleCompatible(BalanceUpdateRuleElement rule,Collection<String> dimEntryCols,Collection<String> occEntryCols){
		if(rule == null){
			return;
		}
		
		//维度和影响量
		Set<String> tempDimEntryCols = new HashSet<>(dimEntryCols);
		Set<String> tempOccEntryCols = new HashSet<>(occEntryCols);
		
		List<BalanceFieldMapItem> items = rule.getFieldMapPolicy().getBalanceFieldMapItems();
		String balCol = null;
		String valType = null;
		for(BalanceFieldMapItem item : items){
			balCol = item.getTargetField();
			// remove both tests membership and marks the column as mapped, so a later item with
			// the same target is not retyped as a dimension again.
			if(tempDimEntryCols.remove(balCol)){
				valType = item.getValType();
				// A missing type counts as "0". A "0" item with no source field becomes "4" for
				// dimensions and "5" for occupancy columns.
				if(valType == null){
					valType = "0";
				}
				
				if(valType.equals("0") && StringUtils.isBlank(item.getSourceField())
						){
					valType = "4";
				}
				// Any type other than "0", or "0" with a source field, is written back unchanged.
				item.setValType(valType);
			}else if(tempOccEntryCols.remove(balCol)){
				valType = item.getValType();
				if(valType == null){
					valType = "0";
				}
				
				if(valType.equals("0") && StringUtils.isBlank(item.getSourceField())
						){
					valType = "5";
				}
				item.setValType(valType);
			}
		}
		
		// Columns still unmapped get new items with no source field, of type "4" here and "5"
		// below.
		for(String col : tempDimEntryCols){
			BalanceFieldMapItem item = new BalanceFieldMapItem();
			item.setTargetField(col);
			item.setValType("4");
			items.add(item);
		}
		
		for(String col : tempOccEntryCols){
			BalanceFieldMapItem item = new BalanceFieldMapItem();
			item.setTargetField(col);
			item.setValType("5");
			items.add(item);
		}
		
	}
}
