package app.felica;

import java.util.Calendar;

public class SlotResolver {
	/**
	 * 基準日と対象日付からスロット番号の組を求める。
	 * @param startDate	開始日
	 * @param endDate	終了日
	 * @param cmpDate	対象日付
	 * @param slotVal1	スロット番号
	 * @param slotVal2	スロット番号
	 * @return 終了日が null のときは null
	 */
	public int[] resolveSlot(DateValue startDate , DateValue endDate, DateValue cmpDate, int slotVal1, int slotVal2){
		// With no end date there is no result. Otherwise two entries are returned, both 0 when no
		// branch below matches.
		if(endDate == null)
			return null;
		
		int[] resolvedSlots = new int[2];
	
		DateValue oneYearBefore = cmpDate.copy();
		oneYearBefore.add(Calendar.YEAR, -1);
		
		if(oneYearBefore.compareTo(startDate) < 0){
			resolvedSlots[0] = slotVal1;
			resolvedSlots[1] = slotVal2;
			return resolvedSlots;
		}
		
		DateValue lastAnniversary = startDate.copy();
		lastAnniversary.setYear(cmpDate.getYear());
		if(lastAnniversary.compareTo(cmpDate) > 0)
			lastAnniversary.add(Calendar.YEAR, -1);
		
		if(endDate.compareTo(lastAnniversary) >= 0){
			resolvedSlots[0] = slotVal1;
			resolvedSlots[1] = slotVal2;
		}else if(lastAnniversary.isSameDate(startDate)){
			resolvedSlots[0] = slotVal1;
			resolvedSlots[1] = slotVal2;
		}else if(oneYearBefore.compareTo(endDate) < 0 && cmpDate.compareTo(lastAnniversary) >= 0 && endDate.compareTo(lastAnniversary) <= 0){
			resolvedSlots[0] = 0;
			resolvedSlots[1] = slotVal1;
		}else if(oneYearBefore.compareTo(endDate) >= 0){
			int count = 0;
			DateValue candidate = lastAnniversary.copy();
			// Checks lastAnniversary and one year earlier. count is how many of these fall after
			// both endDate and startDate.
			for(int i=0;i < 2;i++){
				candidate.add(Calendar.YEAR, -1 *i);
				if(endDate.compareTo(candidate) < 0 && startDate.compareTo(candidate) < 0)
					count = count + 1;
			}
			if(count == 1){
				resolvedSlots[0] = 0;
				resolvedSlots[1] = slotVal1;
			}else if(count == 2){
				resolvedSlots[0] = 0;
				resolvedSlots[1] = 0;
			}
		}
		return resolvedSlots;
	}
}
