/*
 * Binds a list of category names to item_category_card views and reports the tapped name through
 * onCategoryClick, which the categories screen uses to open the movie list. The adapter holds the
 * list as given and never changes it, so each new filter result needs a new adapter.
 */
package com.dalnolor.apppro.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R

class MovieCategoriesAdapter(
    private val categories: List<String>,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<MovieCategoriesAdapter.CategoryViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_card, parent, false)
        return CategoryViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.bind(category)
    }
    
    override fun getItemCount(): Int = categories.size
    
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val categoryName: TextView = itemView.findViewById(R.id.category_name)
        
        fun bind(category: String) {
            categoryName.text = category
            
            // The listener is set again on every bind, so a recycled holder reports its current
            // category, not the one it showed first.
            itemView.setOnClickListener {
                onCategoryClick(category)
            }
        }
    }
}
