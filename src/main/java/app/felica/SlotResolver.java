package app.felica;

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
	
		DateValue prevDay = cmpDate.copy();
		prevDay.add(1, -1);
		
		if(prevDay.compareTo(startDate) < 0){
			resolvedSlots[0] = slotVal1;
			resolvedSlots[1] = slotVal2;
			return resolvedSlots;
		}
		
		DateValue startDate2 = startDate.copy();
		startDate2.setYear(cmpDate.getYear());
		if(startDate2.compareTo(cmpDate) > 0)
			startDate2.add(1, -1);
		
		if(endDate.compareTo(startDate2) >= 0){
			resolvedSlots[0] = slotVal1;
			resolvedSlots[1] = slotVal2;
		}else if(startDate2.isSameDate(startDate)){
			resolvedSlots[0] = slotVal1;
			resolvedSlots[1] = slotVal2;
		}else if(prevDay.compareTo(endDate) < 0 && cmpDate.compareTo(startDate2) >= 0 && endDate.compareTo(startDate2) <= 0){
			resolvedSlots[0] = 0;
			resolvedSlots[1] = slotVal1;
		}else if(prevDay.compareTo(endDate) >= 0){
			int count = 0;
			DateValue dtValue = startDate2.copy();
			// Checks startDate2 and one step earlier. count is how many of these fall after both
			// endDate and startDate.
			for(int i=0;i < 2;i++){
				dtValue.add(1, -1 *i);
				if(endDate.compareTo(dtValue) < 0 && startDate.compareTo(dtValue) < 0)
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
