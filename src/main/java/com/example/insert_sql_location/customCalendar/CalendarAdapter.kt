package com.example.insert_sql_location.customCalendar

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.example.insert_sql_location.R

import java.time.LocalDate
import java.util.ArrayList

import org.json.JSONArray

class CalendarAdapter(private val dataSet: ArrayList<Date>): RecyclerView.Adapter<CalendarAdapter.ViewHolder>(){

    /**
     * -1 means no cell is selected, so no position matches it and every card draws white. The
     * calendar sets it back to -1 when it shows another month.
     */
    var selectedPosition: Int = -1
    /**
     * Nothing in this adapter assigns this, so it stays null unless set from outside.
     */
    var selectedItemDate: LocalDate? = null
    var onDateSelected: ((JSONArray) -> Unit)? = null

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        // text 표시할 뷰
        val dateTv: TextView
        val dayTv: TextView
        val cardView: CardView
        init {
            dateTv = view.findViewById(R.id.date_cell)
            dayTv = view.findViewById(R.id.day_cell)
            // The inflated root of calendar_item must be a CardView, or this cast throws
            // ClassCastException.
            cardView = view as CardView
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // 호출되는 뷰 아이템 레이아웃 inflate
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.calendar_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // array에 저장된 아이템 holder view에 저장
        holder.dateTv.text = dataSet[position].date
        holder.dayTv.text = dataSet[position].day
        // 선택 여부에 따라 배경색 변경
        if (selectedPosition == position) {
            holder.cardView.setCardBackgroundColor(Color.parseColor("#FFEB3B")) // 선택된 아이템 색상
        } else {
            holder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF")) // 기본 색상
        }
        // 특정아이템 click
        holder.itemView.setOnClickListener{
            // The captured position is the one from bind time; the full rebind below refreshes
            // both the newly selected and the previously selected cards.
            selectedPosition = position
            notifyDataSetChanged()  // 변경된 항목을 갱신
            Log.d("jsonData","$position:${dataSet[position].jsonData}")
            // Hands the tapped day's JSON to the listener; if none is set, the tap only changes
            // the highlight.
            onDateSelected?.invoke(dataSet[position].jsonData)
        }
    }

    fun getSelectedDateData(): LocalDate? {
        return selectedItemDate
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
