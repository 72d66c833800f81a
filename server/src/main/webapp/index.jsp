<%-- The root page: the security filter shows the sign-in page first; signed-in users go to the project list. --%>
<% response.sendRedirect(request.getContextPath() + "/tasks/dashboard/DashboardTasks/viewDashboard"); %>
