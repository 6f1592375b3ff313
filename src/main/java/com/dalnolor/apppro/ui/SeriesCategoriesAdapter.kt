/*
 * Turns a fixed list of category names into card views and reports the tapped name through
 * onCategoryClick. Holders are created by onCreateViewHolder and refilled by onBindViewHolder for
 * each position, with the list size setting the item count.
 */
package com.dalnolor.apppro.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R

class SeriesCategoriesAdapter(
    private val categories: List<String>,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<SeriesCategoriesAdapter.CategoryViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_card, parent, false)
        return CategoryViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categories[position])
    }
    
    override fun getItemCount(): Int = categories.size
    
    /**
     * Declared inner so that bind can reach the adapter's onCategoryClick.
     */
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val categoryName: TextView = itemView.findViewById(R.id.category_name)
        
        fun bind(category: String) {
            categoryName.text = category
            
            // Set again on every bind, so a recycled card reports the category it now shows rather
            // than an earlier one.
            itemView.setOnClickListener {
                onCategoryClick(category)
            }
        }
    }
}
