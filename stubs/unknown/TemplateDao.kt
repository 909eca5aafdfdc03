// Stand-in for the unknown library's owner of kind 0 of the merged fragment app.task.DispatchTask (it only hands on its
// context; not one of the project's DAOs).
package app.story.db

class TemplateDao(@JvmField val context: Any?)
